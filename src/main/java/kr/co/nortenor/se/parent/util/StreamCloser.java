package kr.co.nortenor.se.parent.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * 스트림을 예외 없이 닫습니다. null 이면 아무 것도 하지 않습니다.
 */
public class StreamCloser {
	private static final StreamCloser instance = new StreamCloser();

	public static StreamCloser getInstance() {
		return instance;
	}

	public void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				Logger.logError(e);
			}
		}
	}
}
