// Stand-in for the platform's operator API, which can't be had: the base of a chart operator. The
// platform sets the input port values and parameters, runs the operator and reads its output ports.
package com.valdarex.tempo.mine.cloud.graph.util;

import java.util.HashMap;
import java.util.Map;

import com.valdarex.tempo.mine.operator.Execution;

public abstract class GraphBehavior {
	private final Map<String, Object> inPorts = new HashMap<>();
	private final Map<String, Object> outPorts = new HashMap<>();
	private final Map<String, String> params = new HashMap<>();

	public abstract void execute(Execution execution);

	public abstract Object generateGraphInsight(Execution execution, String port);

	public Object getInPortValue(String port) {
		return inPorts.get(port);
	}

	public void setInPortValue(String port, Object value) {
		inPorts.put(port, value);
	}

	public Object getOutPortValue(String port) {
		return outPorts.get(port);
	}

	public void setOutPortValue(String port, Object value) {
		outPorts.put(port, value);
	}

	public String getString(String key) {
		return params.get(key);
	}

	public void setString(String key, String value) {
		params.put(key, value);
	}
}
