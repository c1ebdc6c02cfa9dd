/* Stand-in for Firebase Instance ID's InstanceIdResult: the install's token. */
package com.google.firebase.iid;

public interface InstanceIdResult {
  String getToken();
}
