// Stand-in for the host kernel's HDSBuilder: a tree of named nodes holding values, shown as XML.
package org.dorvitor.layer0.representation.impl;

import java.util.ArrayList;
import java.util.List;

import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IHDSNodeList;

public class HDSBuilder
	{
	private final Node root = new Node(null, null, null);
	private Node current = root;

	public void pushNode(String aName)
		{
		current = current.add(aName, null);
		}

	public void addNode(String aName, Object aValue)
		{
		current.add(aName, aValue);
		}

	public void popNode()
		{
		current = current.parent;
		}

	public IHDSNode getRoot()
		{
		return root;
		}

	private static class NodeList extends ArrayList<IHDSNode> implements IHDSNodeList
		{
		}

	private static class Node implements IHDSNode
		{
		private final String name;
		private final Object value;
		private final Node parent;
		private final Node top;
		private final List<Node> children = new ArrayList<Node>();

		Node(String aName, Object aValue, Node aParent)
			{
			name = aName;
			value = aValue;
			parent = aParent;
			top = aParent == null ? this : aParent.top;
			}

		Node add(String aName, Object aValue)
			{
			Node n = new Node(aName, aValue, this);
			children.add(n);
			return n;
			}

		public Object getFirstValue(String aPath)
			{
			NodeList nl = getNodes(aPath);
			return nl.isEmpty() ? null : ((Node)nl.get(0)).value;
			}

		public NodeList getNodes(String aPath)
			{
			List<Node> nodes = List.of(aPath.startsWith("/") ? top : this);
			for (String step : aPath.split("/"))
				{
				if (!step.isEmpty())
					nodes = nodes.stream().flatMap(n -> n.children.stream()).filter(c -> c.name.equals(step)).toList();
				}
			NodeList nl = new NodeList();
			nl.addAll(nodes);
			return nl;
			}

		public String toString()
			{
			StringBuilder s = new StringBuilder();
			for (Node c : children)
				s.append(c);
			return name == null ? s.toString() : "<" + name + ">" + (value != null ? value : s) + "</" + name + ">";
			}
		}
	}
