/*
 * Wraps a Uri and splits it once into scheme, path and query parameters, so callers can read them
 * without parsing again. Only the Uri travels through a Parcel; the receiving side rebuilds the
 * derived fields by running the same constructor.
 */
package org.jallator.android.moapp2.util;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ActionUri implements Parcelable {
	public final Uri uri;
	public final String scheme;
	public final String path;
	public final Map<String, String> queryParams;

	public ActionUri(Uri uri) {
		super();
		this.uri = uri;
		this.scheme = uri.getScheme();

		Map<String, String> queryParams = new HashMap<>();
		// A null scheme-specific part leaves path null and the parameters empty.
		if(uri.getEncodedSchemeSpecificPart() == null) {
			path = null;
		} else {
			// TextUtils.split takes a regex, hence the escaped ?. E.g. app:tab/news?id=5&x gives
			// path tab/news and {id=5}. x is dropped for lacking a value, values are decoded but
			// names are not, and a repeated name keeps its last value.
			String[] queryStringSplit = TextUtils.split(uri.getEncodedSchemeSpecificPart(), "\\?");
			path = queryStringSplit.length != 0 ? queryStringSplit[0] : null;
			if (queryStringSplit.length > 1) {
				for (String param : TextUtils.split(queryStringSplit[1], "&")) {
					String[] nameValue = TextUtils.split(param, "=");
					if (nameValue.length > 1) {
						queryParams.put(nameValue[0], Uri.decode(nameValue[1]));
					}
				}
			}
		}
		this.queryParams = Collections.unmodifiableMap(queryParams);
	}

	public ActionUri(Parcel in) {
		this((Uri) in.readParcelable(ActionUri.class.getClassLoader()));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(uri, flags);
	}

	public static final Creator<ActionUri> CREATOR = new Creator<ActionUri>() {
		@Override
		public ActionUri createFromParcel(Parcel in) {
			return new ActionUri(in);
		}

		@Override
		public ActionUri[] newArray(int size) {
			return new ActionUri[size];
		}
	};
}
