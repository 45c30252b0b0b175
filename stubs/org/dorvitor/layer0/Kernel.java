// Stand-in for the host kernel: reads module.xml, routes a request to the endpoint it names and turns representations.
package org.dorvitor.layer0;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.ByteArrayRepresentation;
import org.dorvitor.layer0.representation.IBinaryStreamRepresentation;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.module.standard.endpoint.StandardTransreptorImpl;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Kernel
	{
	private final Element module;

	public Kernel() throws Exception
		{
		module = parse(Kernel.class.getResourceAsStream("/module.xml").readAllBytes());
		}

	public static void main(String[] aArgs) throws Exception
		{
		Object response = new Kernel().request(aArgs[0], aArgs[1], aArgs[0].equals("SINK") ? System.in.readAllBytes() : null);
		if (response instanceof IBinaryStreamRepresentation)
			((IBinaryStreamRepresentation)response).write(System.out);
		else if (response != null)
			System.out.println(response);
		System.out.flush();
		}

	public Object request(String aVerb, String aIdentifier, Object aPrimary) throws Exception
		{
		Context context = context(aIdentifier, aPrimary);
		StandardAccessorImpl endpoint = (StandardAccessorImpl)endpoint("accessor", aIdentifier.split("\\+")[0]);
		switch (aVerb)
			{
			case "SOURCE" -> endpoint.onSource(context);
			case "SINK" -> endpoint.onSink(context);
			case "DELETE" -> endpoint.onDelete(context);
			case "EXISTS" -> endpoint.onExists(context);
			default -> throw new NKFException("Unknown verb " + aVerb);
			}
		return context.response;
		}

	public Context context(String aIdentifier, Object aPrimary)
		{
		Context context = new Context(aPrimary);
		String[] parts = aIdentifier.split("\\+");
		for (int i = 1; i < parts.length; i++)
			{
			int at = parts[i].indexOf('@');
			context.arguments.put(parts[i].substring(0, at), parts[i].substring(at + 1));
			}
		return context;
		}

	private Object endpoint(String aType, String aIdentifier) throws Exception
		{
		NodeList nl = module.getElementsByTagName(aType);
		for (int i = 0; i < nl.getLength(); i++)
			{
			Element e = (Element)nl.item(i);
			NodeList id = e.getElementsByTagName("identifier");
			if (aIdentifier == null || id.getLength() > 0 && id.item(0).getTextContent().equals(aIdentifier))
				return Class.forName(e.getElementsByTagName("class").item(0).getTextContent()).getConstructor().newInstance();
			}
		throw new NKFException("No " + aType + " for " + aIdentifier);
		}

	private Object transrept(Object aRepresentation, Class<?> aClass) throws Exception
		{
		if (aClass.isInstance(aRepresentation))
			return aRepresentation;
		if (aRepresentation instanceof byte[] bytes)
			return aClass == IBinaryStreamRepresentation.class ? new ByteArrayRepresentation(bytes) : transrept(hds(parse(bytes)), aClass);
		StandardTransreptorImpl transreptor = (StandardTransreptorImpl)endpoint("transreptor", null);
		if (aRepresentation instanceof IHDSNode && transreptor.getToRepresentation() == aClass)
			{
			Context context = new Context(aRepresentation);
			transreptor.onTransrept(context);
			return context.response;
			}
		throw new NKFException("Cannot transrept to " + aClass.getName());
		}

	private static Element parse(byte[] aXML) throws Exception
		{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(aXML)).getDocumentElement();
		}

	private static IHDSNode hds(Element aElement)
		{
		HDSBuilder builder = new HDSBuilder();
		build(builder, aElement);
		return builder.getRoot();
		}

	private static void build(HDSBuilder aBuilder, Element aElement)
		{
		if (aElement.getElementsByTagName("*").getLength() == 0)
			{
			aBuilder.addNode(aElement.getTagName(), aElement.getTextContent().trim());
			return;
			}
		aBuilder.pushNode(aElement.getTagName());
		for (Node n = aElement.getFirstChild(); n != null; n = n.getNextSibling())
			{
			if (n instanceof Element)
				build(aBuilder, (Element)n);
			}
		aBuilder.popNode();
		}

	public class Context implements INKFRequestContext, INKFRequestReadOnly, INKFResponse
		{
		private final Map<String, String> arguments = new HashMap<String, String>();
		private final Object primary;
		private Object response;

		private Context(Object aPrimary)
			{
			primary = aPrimary;
			}

		public INKFRequestReadOnly getThisRequest()
			{
			return this;
			}

		public String getArgumentValue(String aName)
			{
			return arguments.get(aName);
			}

		public boolean argumentExists(String aName)
			{
			return arguments.containsKey(aName);
			}

		public Object source(String aURI, Class<?> aClass) throws Exception
			{
			if (aURI.startsWith("arg:"))
				return source(arguments.get(aURI.substring(4)), aClass);
			if (aURI.startsWith("res:"))
				return transrept(Kernel.class.getResourceAsStream(aURI.substring(4)).readAllBytes(), aClass);
			if (aURI.startsWith("file:"))
				return transrept(Files.readAllBytes(Paths.get(aURI.substring(5))), aClass);
			throw new NKFException("Cannot resolve " + aURI);
			}

		public Object sourcePrimary(Class<?> aClass) throws Exception
			{
			return transrept(primary, aClass);
			}

		public INKFResponse createResponseFrom(Object aRepresentation)
			{
			response = aRepresentation;
			return this;
			}

		public void setExpiry(long aExpiry)
			{
			}
		}
	}
