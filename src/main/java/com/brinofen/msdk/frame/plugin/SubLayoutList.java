package com.brinofen.msdk.frame.plugin;

import java.util.Map;
import java.util.TreeMap;

/**
 * The pages of a frame, by key.
 */
public class SubLayoutList
{
	private final Map<Integer, SubLayout>	m_list = new TreeMap<Integer, SubLayout>();

	public void put(int name, SubLayout layout)
	{
		m_list.put(name, layout);
	}

	public SubLayout get(int name)
	{
		return m_list.get(name);
	}

	/**
	 * Destroys every page but the given one.
	 */
	public void destroyList(SubLayout except)
	{
		for (SubLayout layout : m_list.values())
		{
			if (layout != except)
			{
				layout.destroy();
			}
		}
	}

	public void clear(boolean destroy)
	{
		if (destroy)
		{
			destroyList(null);
		}

		m_list.clear();
	}
}
