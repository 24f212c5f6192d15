package kr.co.nortenor.se.parent;

/**
 * 커스텀 뷰의 속성 배열
 */
public final class Styleable {
	public static final int[] FontedTextView = R.styleable.FontedTextView;
}
