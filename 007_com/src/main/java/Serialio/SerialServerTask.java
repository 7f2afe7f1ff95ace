package Serialio;


import java.io.IOException;


class SerialServerTask extends Thread {
	private SerialPortLocal sp;
	private int portNum;
	private boolean abortRequest = false;
	public String eMsg;

	SerialServerTask(SerialPortLocal sp){
		this.sp=sp;
	}

	@Override
	public void run(){
		setPriority(getPriority()+1);
		try{
			sp.SerServerTask();
		}	catch (IOException e) {
			logStackTrace(e);
			eMsg = e.getMessage();
			sp.getConfig().setPortNum(-1);
		}
	}

	// logs a handled exception as the exception logging aspect does
	private static void logStackTrace(Throwable t) {
		org.apache.log4j.Logger.getLogger(SerialServerTask.class).error(t.toString(), t);
	}
}
