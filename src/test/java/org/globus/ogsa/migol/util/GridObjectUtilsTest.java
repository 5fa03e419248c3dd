/*
 * Unit tests of GridObjectUtils and OutputStreamObserver. A GSO with a binding, job and
 * reservation EPRs and one file profile must survive serialization through a temporary file.
 * Bandwidth normalizes to Mbit/s with factors of 1000, CPU speed to MHz, size to Mb with factors
 * of 1024, and time to seconds. Units built outside the schema's enumerations must raise
 * MigolException. The observer must report data that was in the stream before it started and data
 * written during a listener call, and its thread must end when interrupted.
 */
package org.globus.ogsa.migol.util;

import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.xml.namespace.QName;

import junit.framework.TestCase;

import org.apache.axis.message.addressing.AttributedURI;
import org.apache.axis.message.addressing.EndpointReferenceType;
import org.globus.ogsa.migol.exception.MigolException;
import org.globus.ogsa.migol.gridobjects.BwUnit;
import org.globus.ogsa.migol.gridobjects.CpuSpeedUnit;
import org.globus.ogsa.migol.gridobjects.FileProfile;
import org.globus.ogsa.migol.gridobjects.GridServiceObject;
import org.globus.ogsa.migol.gridobjects.ServiceProfile;
import org.globus.ogsa.migol.gridobjects.SizeUnit;
import org.globus.ogsa.migol.gridobjects.TimeUnit;
import org.globus.wsrf.impl.SimpleResourceKey;
import org.globus.wsrf.utils.AddressingUtils;

public class GridObjectUtilsTest extends TestCase {

	/**
	 * Key name of both EPRs; assertSameEpr reads each EPR's reference property under this name.
	 */
	private static final QName KEY = new QName("http://migol.ogsa.globus.org/test", "key");

	public void testXmlRoundTrip() throws Exception {
		GridServiceObject gso = GridObjectUtils.createGridServiceObject();
		gso.setGuid("1234567");
		gso.setState("active");
		gso.setLabel("test");
		ServiceProfile sp = gso.getServiceContainer().getServiceProfile();
		sp.setBinding("http://127.0.0.1:8080/wsrf/services/migol/Test");
		// The two EPRs differ in address and key value, so a swap of job and reservation EPRs
		// after deserialization would fail the checks.
		EndpointReferenceType jobEpr = AddressingUtils.createEndpointReference(
			"http://127.0.0.1:8080/wsrf/services/migol/Job", new SimpleResourceKey(KEY, "job-1"));
		EndpointReferenceType resvEpr = AddressingUtils.createEndpointReference(
			"http://127.0.0.1:8080/wsrf/services/migol/Reservation", new SimpleResourceKey(KEY, "resv-1"));
		sp.setJobEPR(jobEpr);
		sp.setResvEPR(resvEpr);
		FileProfile fp = new FileProfile();
		fp.setFileURL(new AttributedURI("file:///test/foo"));
		gso.getFileContainer().setFileProfiles(new FileProfile[] { fp });

		File file = File.createTempFile("gso", ".xml");
		file.deleteOnExit();
		GridObjectUtils.serialize(gso, file);
		GridServiceObject read = GridObjectUtils.deserialize(file);

		ServiceProfile readSp = read.getServiceContainer().getServiceProfile();
		assertSameEpr(jobEpr, readSp.getJobEPR());
		assertSameEpr(resvEpr, readSp.getResvEPR());
		// an EPR equals only itself: the rest of the GSO is compared as a whole
		readSp.setJobEPR(jobEpr);
		readSp.setResvEPR(resvEpr);
		assertEquals(gso, read);
	}

	/**
	 * Compares the address and the single reference property's value, because the deserialized EPR
	 * is a new object; more than one property fails the check.
	 */
	private static void assertSameEpr(EndpointReferenceType expected, EndpointReferenceType actual) {
		assertNotNull(actual);
		assertEquals(expected.getAddress(), actual.getAddress());
		assertEquals(1, actual.getProperties().size());
		assertEquals(expected.getProperties().get(KEY).getValue(), actual.getProperties().get(KEY).getValue());
	}

	public void testNormalize() throws MigolException {
		// Mbit/s is the base: 2000 kbit/s / 1000 = 2 and 2000000 bit/s / 1000000 = 2.
		assertEquals(2f, GridObjectUtils.normalizeBandwidth(2, BwUnit.Mbit_s), 0f);
		assertEquals(2f, GridObjectUtils.normalizeBandwidth(2000, BwUnit.kbit_s), 0f);
		assertEquals(2f, GridObjectUtils.normalizeBandwidth(2000000, BwUnit.bit_s), 0f);

		// MHz is the base: 2 GHz * 1000 = 2000.
		assertEquals(2000, GridObjectUtils.normalizeCpuSpeed(2, CpuSpeedUnit.GHz));
		assertEquals(2000, GridObjectUtils.normalizeCpuSpeed(2000, CpuSpeedUnit.MHz));

		// Mb is the base with steps of 1024: 2 Tb is 2097152 Mb, 512 kb is 0.5 Mb, and 1572864 b
		// is 1.5 Mb, so fractions are kept.
		assertEquals(2f * 1024 * 1024, GridObjectUtils.normalizeSize(2, SizeUnit.Tb), 0f);
		assertEquals(2f * 1024, GridObjectUtils.normalizeSize(2, SizeUnit.Gb), 0f);
		assertEquals(2f, GridObjectUtils.normalizeSize(2, SizeUnit.Mb), 0f);
		assertEquals(2f, GridObjectUtils.normalizeSize(2 * 1024, SizeUnit.kb), 0f);
		assertEquals(2f, GridObjectUtils.normalizeSize(2 * 1024 * 1024, SizeUnit.b), 0f);
		assertEquals(0.5f, GridObjectUtils.normalizeSize(512, SizeUnit.kb), 0f);
		assertEquals(1.5f, GridObjectUtils.normalizeSize(1536 * 1024, SizeUnit.b), 0f);

		// Seconds are the base: 2 days is 172800 and 2 hours is 7200.
		assertEquals(2 * 24 * 60 * 60, GridObjectUtils.normalizeTime(2, TimeUnit.d));
		assertEquals(2 * 60 * 60, GridObjectUtils.normalizeTime(2, TimeUnit.h));
		assertEquals(2 * 60, GridObjectUtils.normalizeTime(2, TimeUnit.min));
		assertEquals(2, GridObjectUtils.normalizeTime(2, TimeUnit.s));
	}

	public void testOutputStreamObserver() throws Exception {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final StringBuffer seen = new StringBuffer();
		// Written before the observer exists, so its first report must include data already in the
		// stream.
		out.write('a');
		OutputStreamObserver observer = new OutputStreamObserver(out, new OutputStreamListener() {
			public void onNewDataFromStream(String data) {
				// The second byte arrives while the first callback runs, so it must appear in a
				// later report to give "ab".
				if (seen.length() == 0) out.write('b'); // written while the listener runs
				seen.append(data);
			}
		});
		// Waits at most 50 × 100 ms for both characters before stopping the observer.
		for (int i = 0; i < 50 && seen.length() < 2; i++) Thread.sleep(100);
		// Interrupt then join for up to 5 s; the isAlive check below shows that the interrupt ends
		// the thread.
		observer.interrupt();
		observer.join(5000);
		assertEquals("ab", seen.toString());
		assertFalse(observer.isAlive());
	}

	public void testNormalizeRefusesUnknownUnit() {
		// units beyond the schema's enumerations
		try {
			// Anonymous subclasses create unit values outside the enumeration, which each
			// normalizer must refuse with MigolException.
			GridObjectUtils.normalizeBandwidth(1, new BwUnit("Gbit_s") {});
			fail("unknown bandwidth unit accepted");
		} catch (MigolException e) {
		}
		try {
			GridObjectUtils.normalizeCpuSpeed(1, new CpuSpeedUnit("THz") {});
			fail("unknown cpu speed unit accepted");
		} catch (MigolException e) {
		}
		try {
			GridObjectUtils.normalizeSize(1, new SizeUnit("Pb") {});
			fail("unknown size unit accepted");
		} catch (MigolException e) {
		}
		try {
			GridObjectUtils.normalizeTime(1, new TimeUnit("ms") {});
			fail("unknown time unit accepted");
		} catch (MigolException e) {
		}
	}
}
