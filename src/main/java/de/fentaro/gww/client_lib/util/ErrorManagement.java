/*
 * Numbers and tracks operations. addOperation gives each new Operation the next value of a static
 * counter and keeps it in a shared map until removeOperation drops it. An Operation starts as
 * NoFailure and records a reason, an exception and a message through setException, which also logs
 * them through ALog.
 */
package de.fentaro.gww.client_lib.util;

import java.util.HashMap;

public class ErrorManagement {

	public static Integer OPERATION_ID = 1;
	
	public static HashMap<Integer, Operation> operations = new HashMap<>();
	
	public static Operation addOperation(){
		Operation operation = new Operation();
		operations.put(operation.id, operation);
		return operation;
	}
	
	public static void removeOperation(Operation operation) {
		if (operation != null) {
			operations.remove(operation.id);
		}
	}
	
	public enum FailureReason {
	    NotSet,
	    NoFailure,
	    Unknown,
	    NoInternetConnection,
	    NetworkingError,
	    HttpFailureStatus,
	    
	    MalformedURL,
	    
	    NotVerified,
	    
	    JSONParseError
	}
	
	public static class Operation {
		public Integer id;
		
		public FailureReason failureReason = FailureReason.NoFailure;
		
		public Exception exception;
		public String[] message;
		
		private Operation() {
			this.id = OPERATION_ID;
			// Ids start at 1 and rise by one for each Operation constructed.
			OPERATION_ID++;
		}
		
		/**
		 * Copies the id as well, so afterwards both objects share one id and one message array.
		 */
		public void copy(Operation o){
			this.id = o.id;
			this.failureReason = o.failureReason;
			this.exception = o.exception;
			this.message = o.message;
		}
		
		public boolean hasFailed() {
			// Any other reason counts as failed, NotSet included.
			return failureReason != FailureReason.NoFailure;
		}

        public void setException(Exception exception, FailureReason failureReason, String... message)
        {
            this.exception = exception;
            this.failureReason = failureReason;
            this.message = message;
            ALog.e(exception, message);
        }

		public void setException(Exception exception, FailureReason failureReason) {
			// The cast selects the varargs overload with a null array, which ALog.e logs as
			// "[null]".
			setException(exception, failureReason, (String[])null);
		}

		public void setException(FailureReason failureReason, String... message)
		{
			setException(null, failureReason, message);
		}

		@Override
		public String toString() {
			return String.format("Operation-FailureReason: %s", failureReason);
		}
		
		public void clear(){
			failureReason = FailureReason.NoFailure;
			message = null;
			exception = null;
		}
	}
}
