package kr.co.nortenor.se.parent.config;

/**
 * 서버와 주고받는 푸시 수신 상태 값
 */
public class AppConfig {
	public static final int PUSH_ON = 1;	//푸시 수신
	public static final int PUSH_OFF = 0;	//푸시 수신 안함
}
