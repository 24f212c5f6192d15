package kr.co.nortenor.se.parent.retrofit;

/**
 * API 처리시 오류 정보를 시스템 오류나 HTTP 오류시 공통되게 생성하는 클래스
 */
public class ApiError {
}
