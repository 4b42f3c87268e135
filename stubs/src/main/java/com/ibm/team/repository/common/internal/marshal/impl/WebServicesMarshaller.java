// Stand-in for the platform: reads SOAP service calls and writes their answers as SOAP or JSON.
package com.ibm.team.repository.common.internal.marshal.impl;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.team.repository.common.transport.ParameterWrapperHandler;
import com.ibm.team.repository.common.transport.internal.services.Request;
import com.ibm.team.repository.common.util.NLS;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlsoap.schemas.soap.envelope.EnvelopePackage;

/**
 * A call is a SOAP envelope whose Body holds one element named after the method, in the service
 * interface's namespace, with the parameters as its child elements, in order.
 */
public class WebServicesMarshaller {

	private static final String SOAP_PREFIX = "soapenv"; //$NON-NLS-1$

	private static final String RETURN_VALUE = "returnValue"; //$NON-NLS-1$

	private interface XmlContent {
		void write(XMLStreamWriter writer) throws XMLStreamException;
	}

	public Request demarshalInputStreamToServiceRequest(InputStream in, Charset charset) throws MarshallingException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			NodeList bodies = factory.newDocumentBuilder().parse(new InputSource(new InputStreamReader(in, charset)))
					.getElementsByTagNameNS(EnvelopePackage.eNS_URI, EnvelopePackage.BODY);
			List<Element> calls = bodies.getLength() == 0 ? new ArrayList<Element>() : children(bodies.item(0));
			if (calls.isEmpty()) {
				throw new MarshallingException("The request holds no SOAP body with a method", null); //$NON-NLS-1$
			}
			Element call = calls.get(0);
			List<String> parameters = new ArrayList<String>();
			for (Element parameter : children(call)) {
				parameters.add(parameter.getTextContent());
			}
			return new Request(call.getNamespaceURI(), call.getLocalName(), parameters);
		} catch (IOException | ParserConfigurationException | SAXException e) {
			throw new MarshallingException(e.getMessage(), e);
		}
	}

	/**
	 * @return the request's parameter texts converted to the types
	 */
	public Object[] getRequestParameters(Request request, Class[] types) throws MarshallingException {
		List<String> texts = request.getParameters();
		if (texts.size() != types.length) {
			throw new MarshallingException(NLS.bind("{0} takes {1} parameters, the request holds {2}", //$NON-NLS-1$
					request.getMethod(), new Object[] { types.length, texts.size() }), null);
		}
		Object[] parameters = new Object[types.length];
		try {
			for (int i = 0; i < types.length; i++) {
				parameters[i] = ParameterWrapperHandler.toValue(texts.get(i), types[i]);
			}
		} catch (IllegalArgumentException e) {
			throw new MarshallingException(e.getMessage(), e);
		}
		return parameters;
	}

	/**
	 * Writes the result: type 0 as a SOAP envelope, type 1 as JSON. A void method writes no value.
	 */
	public void marshalServiceResponse(final String method, final String interfaceName, Class returnType,
			final Object result, int type, OutputStream out, Charset charset) {
		final boolean hasValue = returnType != void.class;
		if (type == 1) {
			Map<String, Object> answer = new LinkedHashMap<String, Object>();
			answer.put("interface", interfaceName); //$NON-NLS-1$
			answer.put("method", method); //$NON-NLS-1$
			if (hasValue) {
				answer.put(RETURN_VALUE, result);
			}
			try {
				Writer writer = new OutputStreamWriter(out, charset);
				writer.write(toJson(answer));
				writer.flush();
			} catch (IOException e) {
				throw new InternalRepositoryException(e.getMessage(), e);
			}
			return;
		}
		writeEnvelope(out, charset, new XmlContent() {
			public void write(XMLStreamWriter writer) throws XMLStreamException {
				writer.writeStartElement("m", method + "Response", interfaceName); //$NON-NLS-1$ //$NON-NLS-2$
				writer.writeNamespace("m", interfaceName); //$NON-NLS-1$
				if (hasValue) {
					writeXml(writer, RETURN_VALUE, result);
				}
				writer.writeEndElement();
			}
		});
	}

	/**
	 * Writes a SOAP Fault with the exception's message, and a detail naming the exception, method and interface.
	 */
	public void marshalFaultServiceResponse(String method, String interfaceName, final Throwable exception, int type,
			OutputStream out, Charset charset) {
		final Map<String, Object> detail = new LinkedHashMap<String, Object>();
		detail.put("exception", exception.getClass().getName()); //$NON-NLS-1$
		detail.put("method", method); //$NON-NLS-1$
		detail.put("interface", interfaceName); //$NON-NLS-1$
		writeEnvelope(out, charset, new XmlContent() {
			public void write(XMLStreamWriter writer) throws XMLStreamException {
				writer.writeStartElement(SOAP_PREFIX, EnvelopePackage.FAULT, EnvelopePackage.eNS_URI);
				writeXml(writer, "faultcode", SOAP_PREFIX + ":Server"); //$NON-NLS-1$ //$NON-NLS-2$
				writeXml(writer, "faultstring", exception.getMessage()); //$NON-NLS-1$
				writeXml(writer, "detail", detail); //$NON-NLS-1$
				writer.writeEndElement();
			}
		});
	}

	/**
	 * @return the value as JSON: arrays and collections as arrays, maps by key, other objects by their getters
	 */
	public static String toJson(Object value) {
		StringBuilder json = new StringBuilder();
		appendJson(json, value);
		return json.toString();
	}

	private static void appendJson(StringBuilder json, Object value) {
		if (value == null || value instanceof Number || value instanceof Boolean) {
			json.append(value);
		} else if (isSimple(value)) {
			json.append('"');
			for (char c : value.toString().toCharArray()) {
				if (c == '"' || c == '\\') {
					json.append('\\').append(c);
				} else if (c < ' ') {
					json.append(String.format("\\u%04x", (int) c)); //$NON-NLS-1$
				} else {
					json.append(c);
				}
			}
			json.append('"');
		} else if (isList(value)) {
			json.append('[');
			String separator = ""; //$NON-NLS-1$
			for (Object item : items(value)) {
				json.append(separator);
				appendJson(json, item);
				separator = ","; //$NON-NLS-1$
			}
			json.append(']');
		} else {
			json.append('{');
			String separator = ""; //$NON-NLS-1$
			for (Map.Entry<String, Object> property : properties(value).entrySet()) {
				json.append(separator);
				appendJson(json, property.getKey());
				json.append(':');
				appendJson(json, property.getValue());
				separator = ","; //$NON-NLS-1$
			}
			json.append('}');
		}
	}

	private static void writeXml(XMLStreamWriter writer, String name, Object value) throws XMLStreamException {
		if (value == null) {
			return;
		}
		if (isList(value)) {
			for (Object item : items(value)) {
				writeXml(writer, name, item);
			}
			return;
		}
		writer.writeStartElement(name);
		if (isSimple(value)) {
			writer.writeCharacters(value.toString());
		} else {
			for (Map.Entry<String, Object> property : properties(value).entrySet()) {
				writeXml(writer, property.getKey(), property.getValue());
			}
		}
		writer.writeEndElement();
	}

	private static void writeEnvelope(OutputStream out, Charset charset, XmlContent body) {
		try {
			Writer stream = new OutputStreamWriter(out, charset);
			XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(stream);
			writer.writeStartDocument(charset.name(), "1.0"); //$NON-NLS-1$
			writer.writeStartElement(SOAP_PREFIX, EnvelopePackage.ENVELOPE, EnvelopePackage.eNS_URI);
			writer.writeNamespace(SOAP_PREFIX, EnvelopePackage.eNS_URI);
			writer.writeStartElement(SOAP_PREFIX, EnvelopePackage.BODY, EnvelopePackage.eNS_URI);
			body.write(writer);
			writer.writeEndDocument();
			writer.flush();
			stream.flush();
		} catch (XMLStreamException | IOException e) {
			throw new InternalRepositoryException(e.getMessage(), e);
		}
	}

	private static boolean isSimple(Object value) {
		return value instanceof CharSequence || value instanceof Number || value instanceof Boolean
				|| value instanceof Character || value instanceof UUID || value instanceof Enum;
	}

	private static boolean isList(Object value) {
		return value.getClass().isArray() || value instanceof Collection;
	}

	private static Collection<?> items(Object list) {
		if (list instanceof Collection) {
			return (Collection<?>) list;
		}
		List<Object> items = new ArrayList<Object>();
		for (int i = 0; i < Array.getLength(list); i++) {
			items.add(Array.get(list, i));
		}
		return items;
	}

	/**
	 * @return a map's entries by key, or an object's public getters by property name
	 */
	private static Map<String, Object> properties(Object value) {
		if (value instanceof Map) {
			Map<String, Object> entries = new LinkedHashMap<String, Object>();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				entries.put(String.valueOf(entry.getKey()), entry.getValue());
			}
			return entries;
		}
		Map<String, Object> properties = new TreeMap<String, Object>();
		try {
			for (Method method : value.getClass().getMethods()) {
				String name = method.getName();
				int start = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0; //$NON-NLS-1$ //$NON-NLS-2$
				if (start > 0 && name.length() > start && method.getParameterCount() == 0
						&& !Modifier.isStatic(method.getModifiers()) && method.getDeclaringClass() != Object.class) {
					properties.put(Character.toLowerCase(name.charAt(start)) + name.substring(start + 1),
							method.invoke(value));
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new InternalRepositoryException(e.getMessage(), e);
		}
		return properties;
	}

	private static List<Element> children(Node node) {
		List<Element> children = new ArrayList<Element>();
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				children.add((Element) child);
			}
		}
		return children;
	}
}
