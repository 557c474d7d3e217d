// Stand-in for the uni-app (weex) host: a JavaScript callback, answered once or kept alive for more.
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
