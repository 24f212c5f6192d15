/*
 * Gson model for the push-state response; state holds the permission value.
 */
package kr.co.nortenor.se.parent.retrofit.model;

public class PushState {
    private int state;  //허용 여부 정보
    public int getState() {
        return state;
    }
}
