// Stand-in for SerialConfig of the SerialIO serial-port library (package Serialio), which no
// registry serves: the settings of one serial port, kept as plain values.
package Serialio;

public class SerialConfig
{
	private String portName = "";
	private int portNum = -1;
	/** index into the library's bit-rate table */
	private int bitRate;
	/** 0..3 for 5..8 data bits */
	private int dataBits = 3;
	/** 0 for one stop bit, 1 for two */
	private int stopBits;
	/** 0 none, 1 odd, 2 even, 3 mark, 4 space */
	private int parity;
	/** 0 none, 1 RTS/CTS, 2 XON/XOFF, 3 both */
	private int handshake;
	/** receive and transmit buffer sizes */
	private int rxLen = 4096;
	private int txLen = 4096;

	public SerialConfig()
	{
	}

	public String getPortName() { return portName; }
	public void setPortName(String portName) { this.portName = portName; }
	public int getPortNum() { return portNum; }
	public void setPortNum(int portNum) { this.portNum = portNum; }
	public int getBitRate() { return bitRate; }
	public void setBitRate(int bitRate) { this.bitRate = bitRate; }
	public int getDataBits() { return dataBits; }
	public void setDataBits(int dataBits) { this.dataBits = dataBits; }
	public int getStopBits() { return stopBits; }
	public void setStopBits(int stopBits) { this.stopBits = stopBits; }
	public int getParity() { return parity; }
	public void setParity(int parity) { this.parity = parity; }
	public int getHandshake() { return handshake; }
	public void setHandshake(int handshake) { this.handshake = handshake; }
	public int getRxLen() { return rxLen; }
	public void setRxLen(int rxLen) { this.rxLen = rxLen; }
	public int getTxLen() { return txLen; }
	public void setTxLen(int txLen) { this.txLen = txLen; }
}
