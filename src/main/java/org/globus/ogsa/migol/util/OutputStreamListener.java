/*
 * Callback that receives each chunk of text drained from an observed stream.
 */
package org.globus.ogsa.migol.util;

public interface OutputStreamListener {       
        public void onNewDataFromStream(String streamData);
}
