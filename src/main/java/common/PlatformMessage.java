/*
 * Carries one command between the platform and the engine as DataOutputStream bytes. A message to
 * the engine uses the no-argument constructor, setCmdId and the setters, then send. A message from
 * the engine wraps its bytes, and the getters must read fields in the order they were written. For
 * example, true, "app,u7" and "tk" become 01, then 00 06 app,u7, then 00 02 tk.
 */
package common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 平台与引擎之间的消息：字段按写入的顺序读取
 */
public class PlatformMessage {

	private int m_cmdId;
	private final ByteArrayOutputStream m_bytes = new ByteArrayOutputStream();
	private final DataOutputStream m_out = new DataOutputStream(m_bytes);
	private DataInputStream m_in;

	public PlatformMessage() {
	}

	// 引擎发来的消息
	public PlatformMessage(byte[] data) {
		m_in = new DataInputStream(new ByteArrayInputStream(data));
	}

	public void setCmdId(int cmdId) {
		m_cmdId = cmdId;
	}

	public void setBoolean(boolean value) {
		try {
			m_out.writeBoolean(value);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public void setString(String value) {
		try {
			// writeUTF adds a two-byte length prefix. Text longer than 65535 encoded bytes fails
			// as IllegalStateException.
			m_out.writeUTF(value);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getString() {
		try {
			return m_in.readUTF();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public int getInt() {
		try {
			// Reads four bytes big-endian. Reading past the end fails as IllegalStateException
			// wrapping EOFException.
			return m_in.readInt();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	// 发给引擎
	public void send() {
		// m_cmdId stays 0 if setCmdId was never called.
		MainView.NativeSendMessage(m_cmdId, m_bytes.toByteArray());
	}
}
