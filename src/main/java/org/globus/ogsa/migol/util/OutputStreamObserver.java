/*
 * Drains a ByteArrayOutputStream about once a second on its own thread and hands each non-empty
 * chunk of text to a listener, emptying the buffer under a lock on the stream.
 */
package org.globus.ogsa.migol.util;

import java.io.ByteArrayOutputStream;

public class OutputStreamObserver extends Thread{
  
    private OutputStreamListener StreamListener;
    private ByteArrayOutputStream Out;
    
    public OutputStreamObserver(ByteArrayOutputStream out, OutputStreamListener streamListener){
        StreamListener = streamListener;
        Out = out;
        // The thread starts here, so calling start again throws IllegalThreadStateException.
        this.start();
    }
    
    public void run(){
        while(StreamListener != null && !isInterrupted()){
            try{
                this.sleep(1000);   
            } 
            catch (InterruptedException e) {
                // stop once what is left has been delivered
                interrupt();
            }
            if(Out.size()>0){
                String data;
                // toString and reset only stay together if writers also lock on Out.
                synchronized(Out){
                    data = Out.toString();
                    Out.reset();
                }
                StreamListener.onNewDataFromStream(data);
            }
        }
    }
}
