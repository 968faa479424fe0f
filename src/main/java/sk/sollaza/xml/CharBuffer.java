package sk.sollaza.xml;

/**
 * A growing array of chars that XMLNode's readers fill while decoding. They note count, append
 * chars, take a substring and set count back, so one buffer serves every nested read.
 */
class CharBuffer {
	char[] value = new char[256];
	int count;

	void append(char c) {
		if (count == value.length) {
			char[] n = new char[value.length * 2];
			System.arraycopy(value, 0, n, 0, count);
			value = n;
		}
		value[count++] = c;
	}

	String substring(int start, int end) {
		return new String(value, start, end - start);
	}
}
