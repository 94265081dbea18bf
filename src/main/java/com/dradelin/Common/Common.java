package com.dradelin.Common;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class Common {
    /** The GameObject in Unity's scene that receives the app's messages. */
    public static final String UNITY_GAME_OBJECT = "NativeToolKit";
    /** Its method; Unity's side dispatches on the JSON's "Method". */
    public static final String UNITY_METHOD = "OnNativeMessage";

    public static void SendToUnity(JSONObject json) {
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_METHOD, json.toString());
    }
}
