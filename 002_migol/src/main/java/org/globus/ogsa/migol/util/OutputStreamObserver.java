package org.globus.ogsa.migol.util;

import java.io.ByteArrayOutputStream;

public class OutputStreamObserver extends Thread{
  
    private OutputStreamListener StreamListener;
    private ByteArrayOutputStream Out;
    
    public OutputStreamObserver(ByteArrayOutputStream out, OutputStreamListener streamListener){
        StreamListener = streamListener;
        Out = out;
        this.start();
    }
    
    public void run(){
        while(StreamListener != null){
            try{
                this.sleep(1000);   
            } 
            catch (InterruptedException e) {
                //do nothing
            }
            if(Out.size()>0){
                StreamListener.onNewDataFromStream(Out.toString());
                Out.reset();
            }
        }
    }
}
