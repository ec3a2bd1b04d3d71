/*
 * Writes the XML prolog and opens the bpmn2 definitions element of a BPMN export, without closing
 * it. It declares a fixed set of namespace prefixes, then the model's other prefixes, then the
 * typeLanguage, expressionLanguage and targetNamespace attributes, and finally the model's own
 * definitions attributes.
 */
package org.activiti.bpmn.converter.export;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamWriter;

import org.activiti.bpmn.constants.BpmnXMLConstants;
import org.activiti.bpmn.converter.util.BpmnXMLUtil;
import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.ExtensionAttribute;
import org.apache.commons.lang3.StringUtils;

public class DefinitionsRootExport implements BpmnXMLConstants {
	
	/**
	 * Prefixes that writeRootElement already declares; a model namespace with one of these
	 * prefixes is skipped so that no prefix is declared twice.
	 */
	protected static final Set<String> defaultNamespaces = new HashSet<String>(Arrays.asList("bpmn2", "xsi", "xsd", "activiti", "bpmndi", "omgdc", "omgdi"));
	/**
	 * Names of the three attributes that writeRootElement writes itself, handed to
	 * writeCustomAttributes along with the model's definitions attributes.
	 */
	protected static final List<ExtensionAttribute> defaultAttributes = Arrays.asList(new ExtensionAttribute("typeLanguage"),
			new ExtensionAttribute("expressionLanguage"),
			new ExtensionAttribute("targetNamespace"));
	
	public static void writeRootElement(BpmnModel model, XMLStreamWriter xtw, String encoding) throws Exception {
	  xtw.writeStartDocument(encoding, "1.0");
	  xtw.writeStartElement("bpmn2", "definitions", "http://www.omg.org/spec/BPMN/20100524/MODEL");
	  
	  // setDefaultNamespace binds the namespace for later unprefixed writes, while
	  // writeDefaultNamespace emits the xmlns declaration on this element, so both calls are
	  // needed.
	  xtw.setDefaultNamespace("http://www.omg.org/spec/BPMN/20100524/MODEL");
	  xtw.writeDefaultNamespace("http://www.omg.org/spec/BPMN/20100524/MODEL");
	  xtw.writeNamespace("bpmn2", "http://www.omg.org/spec/BPMN/20100524/MODEL");
	  xtw.writeNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
	  xtw.writeNamespace("xsd", "http://www.w3.org/2001/XMLSchema");
	  xtw.writeNamespace("activiti", "http://activiti.org/bpmn");
	  xtw.writeNamespace("bpmndi", "http://www.omg.org/spec/BPMN/20100524/DI");
	  xtw.writeNamespace("omgdc", "http://www.omg.org/spec/DD/20100524/DC");
	  xtw.writeNamespace("omgdi", "http://www.omg.org/spec/DD/20100524/DI");
	  
	  // All namespaces must be declared before the first attribute is written on the element; an
	  // empty prefix is skipped because the default namespace is already declared above.
	  for (String prefix : model.getNamespaces().keySet()) {
	    if (!defaultNamespaces.contains(prefix) && StringUtils.isNotEmpty(prefix)) {
	      xtw.writeNamespace(prefix, model.getNamespaces().get(prefix));
	    }
	  }
	  
	  xtw.writeAttribute("typeLanguage", "http://www.w3.org/2001/XMLSchema");
	  xtw.writeAttribute("expressionLanguage", "http://www.w3.org/1999/XPath");
	  
	  // A null or empty target namespace falls back to a fixed value, so the attribute is always
	  // written.
	  if (StringUtils.isNotEmpty(model.getTargetNamespace())) {
	    xtw.writeAttribute("targetNamespace", model.getTargetNamespace());
	  } else {
	    xtw.writeAttribute("targetNamespace", "http://www.activiti.org/test");
	  }
	  
	  BpmnXMLUtil.writeCustomAttributes(model.getDefinitionsAttributes().values(), xtw, model.getNamespaces(), defaultAttributes);
	}

}
