/*
 * Contract for a BPMN model object that holds flow elements and artifacts and lets callers look
 * them up, add them and remove them by id; flow elements are also exposed as an id-keyed map with
 * map-only add and remove calls.
 */
package org.activiti.bpmn.model;

import java.util.Collection;
import java.util.Map;

public interface FlowElementsContainer {
	
	FlowElement getFlowElement(String flowElementId);
	
	Collection<FlowElement> getFlowElements();
	
	Map<String, FlowElement> getFlowElementMap();
	
	void addFlowElement(FlowElement flowElement);
	
	void addFlowElementToMap(FlowElement flowElement);
	
	void removeFlowElement(String flowElementId);
	
	void removeFlowElementFromMap(String flowElementId);
	
	Artifact getArtifact(String artifactId);
	
	Collection<Artifact> getArtifacts();
	
	void addArtifact(Artifact artifact);
	
	void removeArtifact(String artifactId);

}
