/*
 * Orders NodeElement objects by ascending integer id, taking the difference of the two ids as the
 * result.
 */
package org.globus.ogsa.migol.ais.util;

import java.io.Serializable;
import java.util.Comparator;

import org.globus.ogsa.migol.ais.stubs.NodeElement;

public class NodeElementComparator implements Comparator<NodeElement>, Serializable {
    private static final long serialVersionUID = 1L;

    public int compare(NodeElement node0, NodeElement node1) {
        return (node0.getId().intValue() - node1.getId().intValue());
    }

}
