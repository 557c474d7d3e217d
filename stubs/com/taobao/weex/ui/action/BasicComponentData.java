// Stand-in for the uni-app (weex) host: the data a component is created with.
package com.taobao.weex.ui.action;

public class BasicComponentData {
}
