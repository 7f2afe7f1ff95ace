package Serialio;

class FlowControlTask extends Thread { // Task to run service loop
	private SerialPortLocal sp;
	private int portNum;
	private boolean abortRequest = false; 
	private static final String startMessage = "".intern();

	FlowControlTask(SerialPortLocal sp){	// Class initiation
		this.sp=sp;
		portNum = this.sp.getPortNum();
		System.out.println(startMessage);
	}

	@Override
	public void run(){
		setPriority(getPriority()+1);
		// Loop until an abort is requested
		do{
			sp.SerFlowTask(portNum);
		}while (abortRequest==false);
	}

	public void abort() {  // Method to set the abortRequest boolean flag
		abortRequest = true;
	}

	/**Method to set the Serial Flow control Task Priority to the given integer value.
	  @param N    -Integer value of the Serial Flow control Task priority.
	  */

	public void setFlowPriority(int N){
		setPriority(N);
	}

	/**Method to get the integer value of the Serial Flow control Task priority.
	  @return      -Integer value of the Serial Flow control Task priority.
	  */

	public int getFlowPriority(){
		return getPriority();
	}
}
