/*
 * Abstract hook that receives a string-keyed result map, such as parsed list data.
 */
package com.quararex.sdw.woa.recommend.callback;

import java.util.Map;

public abstract class CallBack {
    
    public abstract void doCallBack(Map<String, Object> data);
}
