/*
 * Builds a grid service object with a service profile, endpoint references and one file profile,
 * then writes it with Java object serialization and prints its XML form; a second test reads such
 * an object back from an XML file. Neither test asserts anything, so each passes unless a step
 * throws.
 */
package org.globus.ogsa.migol.util.test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

import javax.xml.namespace.QName;

import junit.framework.TestCase;

import org.apache.axis.AxisFault;
import org.apache.axis.message.addressing.AttributedURI;
import org.apache.axis.message.addressing.EndpointReferenceType;
import org.globus.ogsa.migol.gridobjects.FileContainer;
import org.globus.ogsa.migol.gridobjects.FileProfile;
import org.globus.ogsa.migol.gridobjects.GridServiceObject;
import org.globus.ogsa.migol.gridobjects.ServiceProfile;
import org.globus.ogsa.migol.util.GridObjectUtils;
import org.globus.wsrf.ResourceKey;
import org.globus.wsrf.encoding.ObjectSerializer;
import org.globus.wsrf.impl.SimpleResourceKey;
import org.globus.wsrf.utils.AddressingUtils;

public class GridObjectSerializationTest extends TestCase {


    public GridObjectSerializationTest() {
    }


    /**
     * Fails only if some part of the object graph cannot be serialized, either by Java
     * serialization or by the XML serializer.
     */
    public void testSerialization() throws Exception {
        GridServiceObject gso = GridObjectUtils.createGridServiceObject();
        ServiceProfile sp = new ServiceProfile();
        QName qn = new QName("http://foo", "ns0");
        ResourceKey key = new SimpleResourceKey(qn, "1234");
        try {
            // One reference, keyed by the resource key above, is used for both the reservation and
            // the job endpoint.
            EndpointReferenceType epr = AddressingUtils.createEndpointReference("http://test", key);
            sp.setResvEPR(epr);
            sp.setJobEPR(epr);
            sp.setBinding("http://foo");
            gso.getServiceContainer().setServiceProfile(sp);
            gso.setState("active");
            FileContainer fc = new FileContainer();
            FileProfile[] fp = new FileProfile[1];
            fp[0] = new FileProfile();
            fp[0].setFileURL(new AttributedURI("file:///test/foo"));
            fc.setFileProfiles(fp);
            gso.setFileContainer(fc);

           // A relative name, so the file is created in the working directory and overwritten on
           // each run.
           String filename = "time.ser";
        FileOutputStream fos = null;
        ObjectOutputStream out = null;
        try {
            fos = new FileOutputStream(filename);
            out = new ObjectOutputStream(fos);
            out.writeObject(gso);
            // Closing the object stream also closes the file stream beneath it.
            out.close();

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ObjectOutputStream oos = null;
                // Serializing again into memory checks the same graph without touching the file
                // system.
                oos = new ObjectOutputStream(bos);
                oos.writeObject(gso);
                oos.close();
                byte[] data= bos.toByteArray();
          } finally {
              if (out != null) {
                  out.close();
              } else if (fos != null) {
                  fos.close();
              }
          }
            // The name pair also serves as the root element name of the XML output.
            System.out.print(ObjectSerializer.toString(gso, qn));
            System.out.println("EPR");
            System.out.println(ObjectSerializer.toString(epr, qn));
        } catch (Exception e) {
            throw e;
        }
    }


    public void testDeserialization() throws AxisFault, Exception {
        // The path is resolved against the working directory.
        GridServiceObject gso = GridObjectUtils.deserialize(new File("gso/ca-gso.xml"));
        System.out.println(gso.getLabel());
    }
}
