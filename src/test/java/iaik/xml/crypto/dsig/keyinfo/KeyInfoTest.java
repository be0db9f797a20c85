package iaik.xml.crypto.dsig.keyinfo;

import static org.junit.jupiter.api.Assertions.*;

import iaik.xml.crypto.XSecProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyName;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

class KeyInfoTest {

  static final javax.xml.crypto.dsig.keyinfo.KeyInfoFactory KIF = XMLSignatureFactory.getInstance("DOM",
      new XSecProvider()).getKeyInfoFactory();

  static Document newDocument() throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    return factory.newDocumentBuilder().parse(new ByteArrayInputStream("<root/>".getBytes()));
  }

  /**
   * Marshals the KeyInfo into a new document and unmarshals it again.
   */
  static KeyInfo roundTrip(KeyInfo keyInfo) throws Exception {
    Document document = newDocument();
    keyInfo.marshal(new DOMStructure(document.getDocumentElement()), new iaik.xml.crypto.dom.DOMCryptoContext());
    return KIF.unmarshalKeyInfo(new DOMStructure(document.getDocumentElement().getFirstChild()));
  }

  static X509Certificate certificate(Path dir) throws Exception {
    File store = dir.resolve("test.p12").toFile();
    Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
        "-genkeypair", "-keyalg", "RSA", "-alias", "test", "-dname", "CN=Test", "-storetype", "PKCS12",
        "-keystore", store.getPath(), "-storepass", "changeit").inheritIO().start();
    assertEquals(0, keytool.waitFor());
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    keyStore.load(Files.newInputStream(store.toPath()), "changeit".toCharArray());
    return (X509Certificate) keyStore.getCertificate("test");
  }

  @Test
  void keyInfoContentRoundTrips(@TempDir Path dir) throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair rsa = generator.generateKeyPair();
    generator = KeyPairGenerator.getInstance("DSA");
    generator.initialize(1024);
    KeyPair dsa = generator.generateKeyPair();
    X509Certificate certificate = certificate(dir);

    KeyInfo keyInfo = roundTrip(KIF.newKeyInfo(List.of(KIF.newKeyName("alice"), KIF.newKeyValue(rsa.getPublic()),
        KIF.newKeyValue(dsa.getPublic()), KIF.newX509Data(List.of(certificate, "CN=Alice",
            KIF.newX509IssuerSerial("CN=Test", BigInteger.valueOf(42))))), "ki"));

    assertEquals("ki", keyInfo.getId());
    List content = keyInfo.getContent();
    assertEquals("alice", ((KeyName) content.get(0)).getName());
    assertEquals(rsa.getPublic(), ((KeyValue) content.get(1)).getPublicKey());
    assertEquals(dsa.getPublic(), ((KeyValue) content.get(2)).getPublicKey());
    List x509 = ((X509Data) content.get(3)).getContent();
    assertEquals(certificate, x509.get(0));
    assertEquals("CN=Alice", x509.get(1));
    assertEquals("CN=Test", ((X509IssuerSerial) x509.get(2)).getIssuerName());
    assertEquals(BigInteger.valueOf(42), ((X509IssuerSerial) x509.get(2)).getSerialNumber());
  }
}
