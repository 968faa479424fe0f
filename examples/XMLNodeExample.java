import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import sk.sollaza.xml.XMLNode;

/**
 * A short example of the XMLNode library: builds a small tree with typed values,
 * writes it as XML text and in the XB and XG formats, and reads each back.
 * Run: java -cp target/classes examples/XMLNodeExample.java
 */
public class XMLNodeExample
{
public static void main(String[] args) throws Exception
{
	XMLNode root = new XMLNode("skola");
	root.addSubNode("nazov").setString("Vzorová škola & <gymnázium>");
	root.addSubNode("ziakov").setInt(412);
	root.addSubNode("otvorena").setBoolean(true);
	root.addSubNode("priemer").setDouble(1.85);
	XMLNode trieda = root.addSubNode("trieda");
	trieda.addSubNode("meno").setString("I.A");
	trieda.addSubNode("pocet").setInt(28);

	System.out.println(root.xmlEncode());

	String[] formats = {XMLNode.FORMAT_PLAIN, XMLNode.FORMAT_BINARY, XMLNode.FORMAT_GZIP};
	for (int i = 0; i < formats.length; i++)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		root.write(out, formats[i], "UTF-8");
		XMLNode r = XMLNode.read(new ByteArrayInputStream(out.toByteArray()), "UTF-8");
		System.out.println(formats[i] + " (" + out.size() + " bytes): nazov=" + r.get("nazov").getString()
			+ ", ziakov=" + r.get("ziakov").getInt() + ", otvorena=" + r.get("otvorena").getBoolean()
			+ ", priemer=" + r.get("priemer").getDouble() + ", trieda=" + r.get("trieda").get("meno").getString()
			+ "/" + r.get("trieda").get("pocet").getInt());
	}
}
}
