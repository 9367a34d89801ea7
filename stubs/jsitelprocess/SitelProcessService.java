/*
 * Stand-in for the jSitelProcess service (see SitelProcessServer): one object a session keeps the
 * files it is given, and answers with them. No string concatenation or lambdas here: Axis reads
 * this class's bytecode for parameter names and fails on invokedynamic.
 */
package jsitelprocess;

import java.util.HashMap;
import java.util.Map;

public class SitelProcessService {

	private Map<String, byte[]> files = new HashMap<String, byte[]>();

	public void putMultipleFile(String fileName, boolean compress, byte[] data) {
		files.put(fileName, data);
	}

	/* 0 when a tx.xml was put in this session */
	public int send() {
		return files.containsKey("tx.xml") ? 0 : 1;
	}

	/* the <root> document it was sent */
	public byte[] getMultipleFile(boolean compress) {
		byte[] data = files.get("tx.xml");
		return data == null ? "<root/>".getBytes() : data;
	}

	public void terminate() {
		files.clear();
	}
}
