package com.hg.doc;

import com.hg.util.HgException;

import java.sql.SQLException;
import java.util.HashMap;

/**
 * One process-wide runner per key, held in an unsynchronized static map.
 */
public class TemplateCache
{
	private static HashMap cache = new HashMap();
	
	/**
	 * Returns the cached runner for the given key, creating and caching
	 * it when the query connection is open.
	 * @param doc The key
	 * @return The runner, or null if none can be created
	 */
	public static QueryRunner load(String doc)
		throws HgException
	{
		if (cache.containsKey(doc))
		{
			// A cached value of any other type is replaced by a new runner.
			if (cache.get(doc) instanceof QueryRunner)
			{
				return (QueryRunner)cache.get(doc);
			}
		}
		// not yet in cache: create it

		if (BuildInfo.client != null)
		{
			if(BuildInfo.client.isConnected())
			{
				try
				{
					QueryConnection conn =
						new QueryConnection(BuildInfo.client, doc);
					QueryRunner runner = new QueryRunner(conn, false);
					cache.put(doc, runner);
					return runner;
				}
				catch (SQLException e)
				{
					// Nothing is cached on failure, so the next call tries again.
					return null;
				}
			}
		}
		return null;
	}
	
	public static HashMap getCache()
	{
		return cache;
	}
}
