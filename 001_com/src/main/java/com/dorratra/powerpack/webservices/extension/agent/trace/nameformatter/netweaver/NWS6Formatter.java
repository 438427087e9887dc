/*
 * Derives a traced web service call's service name, namespace and operation name by reflection on
 * its first invocation parameter. The parameter count picks the source. With three parameters, the
 * values come from the bindingConfig and featureConfig sub-contexts. With two, the SOAP message is
 * written out, read back into a fresh instance of the same class, and the first element of its
 * Body is inspected. The service name always comes from the binding config's endpointUrl property.
 * Failures are logged or swallowed, and each public getter returns an "Unknown..." value in place
 * of an empty one.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.netweaver;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.ANameFormatter;
import com.dorratra.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class NWS6Formatter extends ANameFormatter
{
	private static final String kInput = "input";

	private static final String kOperationName = "operationName";

	private static final String kEndpointUrl = "endpointUrl";

	private static final String kBindingConfig = "bindingConfig";

	private static final String kFeatureConfig = "featureConfig";

	private static final String kTypeMapping = "typeMapping";

	private static final String kNamespace = "namespace";

	private static final String kStyle = "style";

	private static final String kWriteTo = "writeTo";

	private static final String kEnvelope = "Envelope";

	private static final String kBody = "Body";

	private static final String kDocument = "document";

	private static final String kRPC = "rpc";

	private static final String kInitDeserializationMode = "initDeserializationMode";

	private static final String kGetSoapBody = "getSoapBody";

	public NWS6Formatter(IAgent pAgent)
	{
		super(pAgent);
	}

	/**
	 * Asks the first invocation parameter for its bindingConfig sub-context. Reflection errors are
	 * thrown to the caller, whose catch chooses the fallback.
	 */
	private Object getBindingConfig(InvocationData data) throws NoSuchMethodException, SecurityException,
	IllegalArgumentException, IllegalAccessException, InvocationTargetException
	{
		Object invObj = data.getInvocationParameterAsObject(0);

		Method m = WSMUtils.getMethodForObject(invObj, "getSubContext", new Class[]{String.class});

		Object configObj = m.invoke(invObj, kBindingConfig);

		return configObj;
	}

	@Override
	public String getOperationName(InvocationData data)
	{
		String name = null;

		try
		{
			// Three parameters means the name is read from the binding config, and two means it is
			// parsed from the SOAP body. Any other count, or any Throwable, leaves name null and
			// yields "UnknownOperationName" without logging.
			if(data.getInvocationParameterCount() == 3)
			{
				name = queryBindingConfig(data, kOperationName);
			}
			else if(data.getInvocationParameterCount() == 2)
			{
				name = getOperationKey(data, kOperationName);
			}
		}
		catch(Throwable e)
		{
		}

		return StringUtils.isEmpty(name) ? "UnknownOperationName" : name;
	}

	@Override
	public String getServiceName(InvocationData data)
	{
		String name = null;

		try
		{
			Object configObj = getBindingConfig(data);

			Method m = WSMUtils.getMethodForObject(configObj, "getProperty", new Class[]{String.class});

			// The endpoint URL property names the service, and it is made resource safe before it
			// is returned.
			name = (String) m.invoke(configObj, kEndpointUrl);

			name = WSMUtils.formatURLToBeResourceSafe(name);
		}
		catch(Throwable e)
		{
			name = "UnknownService";

			WSMUtils.getLogger().error("NWS6Formatter.getServiceName().Unable to get Servicename:" + e);
		}

		return StringUtils.isEmpty(name) ? "UnknownService" : name;
	}

	@Override
	public String getNamespace(InvocationData data)
	{
		String namespace = null;

		Object configObj = null;

		try
		{
			if(data.getInvocationParameterCount() == 3)
			{
				// Document style reads the namespace from the registered type-mapping elements,
				// and rpc style reads it from the binding config's input. Any other style leaves
				// namespace null until the final formatting. getWSDLStyle returns document when
				// the style is missing or unreadable.
				String style = getWSDLStyle(data);

				if(style != null && style.equalsIgnoreCase(kDocument))
				{
					configObj = getFeatureConfig(data);

					Method method = WSMUtils.getMethodForObject(configObj, "getProperty", new Class[]{String.class});

					// get the typeMapping object
					Object inputObj = method.invoke(configObj, kTypeMapping);

					method = WSMUtils.getMethodForObject(inputObj, "getRegisteredElements", null);
					// getRegisteredElements is expected to return an Enumeration of element keys,
					// and getUriFromKey takes the first key that carries a namespace URI.
					inputObj = method.invoke(inputObj, null);

					Enumeration keys = (Enumeration) inputObj;

					namespace = getUriFromKey(keys);

					if(namespace != null)
					{
						int nSlash = namespace.indexOf("/");

						if(nSlash != -1)
						{
							int nColIndex = namespace.indexOf(":");

							namespace = namespace.substring(0, nColIndex + 1) + namespace.substring(nSlash + 1);
						}
					}
				}
				else if(style != null && style.equalsIgnoreCase(kRPC))
				{
					namespace = queryBindingConfig(data, kNamespace);
				}
			}
			else if(data.getInvocationParameterCount() == 2)
			{
				namespace = getOperationKey(data, kNamespace);
			}

			namespace = WSMUtils.formatURLToBeResourceSafe(namespace);
		}
		catch(Throwable e)
		{
			WSMUtils.getLogger().error("NWS6Formatter::getNamespace.Unable to getNamespace:" + e);
		}

		return StringUtils.isEmpty(namespace) ? "UnknownNamespace" : namespace;
	}

	private Object getFeatureConfig(InvocationData data) throws NoSuchMethodException, SecurityException,
	IllegalArgumentException, IllegalAccessException, InvocationTargetException
	{
		Object invObj = data.getInvocationParameterAsObject(0); // get the first parameter

		Method m = WSMUtils.getMethodForObject(invObj, "getSubContext", new Class[]{String.class});

		Object configObj = m.invoke(invObj, kFeatureConfig);

		return configObj;
	}

	/**
	 * Returns the namespace URI of the first non-null key that has one. A null or exhausted
	 * enumeration, or a reflection failure, yields "UnknownNamespace".
	 */
	private String getUriFromKey(Enumeration e)
	{
		String namespace = "UnknownNamespace";

		try
		{
			if(e != null)
			{
				while(e.hasMoreElements())
				{
					Object key = e.nextElement();

					if(key != null)
					{
						Method method = WSMUtils.getMethodForObject(key, "getNamespaceURI", null);

						namespace = (String) method.invoke(key, null);

						if(namespace != null)
							return namespace;
					}
				}
			}
		}
		catch(Exception ex)
		{
			WSMUtils.getLogger().error("NWS6Formatter::getUriFromKey.Unable to getUriFromKey:" + ex);
		}

		return namespace == null ? "UnknownNamespace" : namespace;
	}

	private String getWSDLStyle(InvocationData data)
	{
		String style = null;

		try
		{
			Object configObj = getBindingConfig(data);

			Method method = WSMUtils.getMethodForObject(configObj, "getProperty", new Class[]{String.class});

			style = (String) method.invoke(configObj, kStyle);
		}
		catch(Exception e)
		{
			WSMUtils.getLogger().error("NWS6Formatter::getWSDLStyle.Unable to getWSDLStyle:" + e);
		}

		return style == null ? kDocument : style;
	}

	/**
	 * query the binding config for a particular param value
	 */
	private String queryBindingConfig(InvocationData data, String name)
	{
		// Reads the requested property from the input sub-context of the binding config, matching
		// name case-insensitively against operationName and namespace. The argument comes back
		// unchanged when a lookup fails or when name matches neither key.
		try
		{
			Object configObj = getBindingConfig(data);

			Method method = WSMUtils.getMethodForObject(configObj, "getSubContext", new Class[]{String.class});

			Object inputObj = method.invoke(configObj, kInput);

			method = WSMUtils.getMethodForObject(inputObj, "getProperty", new Class[]{String.class});

			if(name != null && name.equalsIgnoreCase(kOperationName))
			{
				name = (String) method.invoke(inputObj, kOperationName);
			}
			else if(name != null && name.equalsIgnoreCase(kNamespace))
			{
				name = (String) method.invoke(inputObj, kNamespace);
			}
		}
		catch(Exception e)
		{
			WSMUtils.getLogger().error("NWS6Formatter::queryBindingConfig.Unable to queryBindingConfig:" + e);
		}

		return name;
	}

	/**
	 * Serializes the first parameter's message through its writeTo method into a byte buffer and
	 * decodes it with the platform default charset. Returns null if the write fails.
	 */
	private String getSOAPRequestMessage(InvocationData data)
	{
		ByteArrayOutputStream soapStream = null;

		String message = null;

		try
		{
			soapStream = new ByteArrayOutputStream();

			Object invObj = data.getInvocationParameterAsObject(0);

			Method method = WSMUtils.getMethodForObject(invObj, kWriteTo, new Class[]{OutputStream.class});

			method.invoke(invObj, soapStream);

			message = soapStream.toString();

		}
		catch(Exception e)
		{
			WSMUtils.getLogger().error("NWS6Formatter::getSOAPRequestMessage.Unable to getSOAPRequestMessage:" + e);
		}
		finally
		{
			try
			{
				soapStream.close();
			}
			catch(IOException e)
			{
			}
		}

		return message;
	}

	/**
	 * query the SOAP body for a particular param value
	 *
	 */
	private String getOperationKey(InvocationData data, String type)
	{
		String opName = null;
		String opNS = null;

		InputStream input = null;

		Object soapObject = null;

		Class readerImplClass = null;

		Method mthdInitDeserMode = null;

		Method mthdGetSoapBody = null;

		try
		{
			// The message text is encoded again with the default charset, matching the decoding in
			// getSOAPRequestMessage. It is then read by a new instance created through the
			// parameter class's no-argument constructor, not by the original object.
			input = new ByteArrayInputStream(getSOAPRequestMessage(data).getBytes());

			soapObject = data.getInvocationParameterAsObject(0).getClass().newInstance();

			readerImplClass = soapObject.getClass();

			// getDeclaredMethod sees only methods declared by that exact class, not inherited
			// ones.
			mthdInitDeserMode = readerImplClass.getDeclaredMethod(kInitDeserializationMode, InputStream.class);

			mthdGetSoapBody = readerImplClass.getDeclaredMethod(kGetSoapBody, null);

			mthdInitDeserMode.invoke(soapObject, input);

			Element soapBody = (Element) mthdGetSoapBody.invoke(soapObject, null);

			// The first element child of the SOAP Body is taken to be the operation element. Its local
			// name and namespace give the two values.
			Node operationNode = soapBody.getFirstChild();

			// Skips text, comment and other non-element children, such as whitespace between the
			// Body tag and the operation element.
			while(operationNode != null && operationNode.getNodeType() != Node.ELEMENT_NODE)
				operationNode = operationNode.getNextSibling();

			opName = operationNode.getLocalName();
			opNS = operationNode.getNamespaceURI();
		}
		catch(Exception e)
		{
			WSMUtils.getLogger().error("NWS6Formatter::getOperationKey.Unable to getOperationKey:" + e);
		}
		finally
		{
			try
			{
				input.close();
			}
			catch(Exception e)
			{
			}
		}

		// type selects which of the two parsed values is returned. If parsing failed, both are
		// null, and an unrecognised type also gives null; getOperationName turns such a null into
		// "UnknownOperationName".
		if(type != null && type.equalsIgnoreCase(kOperationName))
		{
			return opName;
		}
		else if(type != null && type.equalsIgnoreCase(kNamespace))
		{
			return opNS;
		}
		else
		{
			return null;
		}
	}
}
