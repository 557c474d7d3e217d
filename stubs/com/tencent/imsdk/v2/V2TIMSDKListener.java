// Stand-in for Tencent's IM SDK (com.tencent.imsdk:imsdk): a type that the project hands to the SDK.
package com.tencent.imsdk.v2;

public abstract class V2TIMSDKListener {
}
