/*
 * Reads access mappings from three databases, mdp, prs and pams, each through its own small c3p0
 * pool built from "auth.<tag>.jdbc.*" properties. The mdp queries give raw maps from app id or
 * server IP to resource-group ids. The prs methods turn such a group map into resource ids or
 * local table names. getAppSnMappings resolves each app's use areas to person ids and then to
 * device serial numbers in pams. Every group-consuming method empties the map it is given, so each
 * call needs its own freshly built group map, and closeDataSource ends use of all pools.
 */
package com.ralvalor.prs.authentication;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.ralvalor.prs.authentication.support.csagent.AppUserArea;

import java.beans.PropertyVetoException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class DataManager
{
	private NamedParameterJdbcTemplate mdpJdbc;
	private NamedParameterJdbcTemplate prsJdbc;
	private NamedParameterJdbcTemplate pamsJdbc;
	/**
	 * Static and keyed by tag ("mdp", "prs", "pams"), so it is shared by every instance;
	 * closeDataSource walks it to shut the pools.
	 */
	private static Map<String, ComboPooledDataSource> dsMap = Maps.newHashMap();

	/**
	 * All four properties must have text for each tag, or Assert.hasText throws
	 * IllegalArgumentException before later pools are built; pools are created in the order mdp,
	 * prs, pams.
	 */
	public DataManager(Properties props) throws PropertyVetoException { // NOSONAR
		mdpJdbc = initJdbcTemplate(props, "mdp");
		prsJdbc = initJdbcTemplate(props, "prs");
		pamsJdbc = initJdbcTemplate(props, "pams");
	}

	private NamedParameterJdbcTemplate initJdbcTemplate(Properties props, String tag)	throws PropertyVetoException
	{
		String urlKey = "auth." + tag + ".jdbc.url";
		String url = props.getProperty(urlKey);
		// The assertion message is the key itself, for example auth.prs.jdbc.url, which names the
		// missing property.
		Assert.hasText(url, urlKey);
		String driverKey = "auth." + tag + ".jdbc.driver";
		String driver = props.getProperty(driverKey);
		Assert.hasText(driver, driverKey);
		String usernameKey = "auth." + tag + ".jdbc.username";
		String username = props.getProperty(usernameKey);
		Assert.hasText(username, usernameKey);
		String passwordKey = "auth." + tag + ".jdbc.password";
		String password = props.getProperty(passwordKey);
		Assert.hasText(password, passwordKey);

		ComboPooledDataSource ds = new ComboPooledDataSource();
		ds.setDriverClass(driver);
		ds.setJdbcUrl(url);
		ds.setUser(username);
		ds.setPassword(password);
		// Each pool opens with one connection, grows to at most three, and drops connections idle
		// for 60 seconds, since c3p0 counts maxIdleTime in seconds.
		ds.setMinPoolSize(1);
		ds.setMaxPoolSize(3);
		ds.setInitialPoolSize(1);
		ds.setMaxIdleTime(60);
		dsMap.put(tag, ds);

		return new NamedParameterJdbcTemplate(ds);
	}

	// connection function for prs
	public Map<String, Set<String>> getIp2Group()
	{
		// Maps server IP to resource-group ids; the union merges published app resources with
		// unpublished temporary ones, and a group linked to an IP in both parts appears once.
		final Map<String, Set<String>> ip2Group = Maps.newHashMap();
		// 这里把未发布的App加上
		String sql = "select ar.RES_GROUP_ID as groupid, a.SERVER_IP as ip from T_APP_RES ar" +
				" left join T_APP a on ar.APP_ID=a.APP_ID where a.SERVER_IP is not null and a.RES_STATUS='1'" +
				" union" +
				" select tar.RES_GROUP_ID as groupid, b.SERVER_IP as ip from T_TMP_APP_RES tar" +
				" left join T_TMP_APP b on tar.APP_ID=b.APP_ID where b.SERVER_IP is not null and b.RES_STATUS='1' and b.PUBLISH_STATUS='0' and b.APPLY_STATUS='1'";
		mdpJdbc.getJdbcOperations().query(sql, new RowCallbackHandler()
		{
			@Override public void processRow(ResultSet rs) throws SQLException
			{
				// JDBC column labels match without regard to case, so "groupId" reads the
				// "groupid" alias.
				String groupId = rs.getString("groupId");
				String ip = rs.getString("ip");
				if (!ip2Group.containsKey(ip))
					ip2Group.put(ip, Sets.<String> newHashSet());
				ip2Group.get(ip).add(groupId);
			}
		});

		return ip2Group;
	}

	// prs resource SQL
	public Map<String, Set<String>> getServerIp2ResMappings(Map<String, Set<String>> ip2Group)
	{
		Map<String, Set<String>> ip2Res = Maps.newHashMap();
		Map<String, Object> params = Maps.newHashMap();
		String sql = "select RES_ID as rid from T_PRS_RESOURCE where RES_PKG_ID in (:resGroupId)";
		for (String ip : ip2Group.keySet())
		{
			Set<String> groupSet = ip2Group.get(ip);
			params.put("resGroupId", groupSet);
			List<Map<String, Object>> rsList = prsJdbc.queryForList(sql, params);
			Set<String> rids = Sets.newHashSet();
			for (Map<String, Object> map : rsList)
			{
				rids.add((String) map.get("rid"));
			}
			ip2Res.put(ip, rids);
			params.clear();
		}
		// The caller's map and every set in it are emptied here, so the same ip2Group cannot then
		// be passed to getServerIp2TabMappings.
		clearIp2Group(ip2Group);
		return ip2Res;
	}

	/**
	 * Clears the inner sets as well as the outer map, so any other reference held to those sets
	 * also sees them empty.
	 */
	private void clearIp2Group(Map<String, Set<String>> ip2Group)
	{
		for (String ip : ip2Group.keySet())
		{
			Set<String> groupSet = ip2Group.get(ip);
			groupSet.clear();
		}
		ip2Group.clear();
	}

	// prs table SQL
	public Map<String, Set<String>> getServerIp2TabMappings(Map<String, Set<String>> ip2Group)
	{
		// Same per-IP query as getServerIp2ResMappings but collects local table names; tabList is
		// reused across IPs and copied into a new set before being cleared, so each IP keeps its
		// own set and repeated names collapse.
		Map<String, Set<String>> ip2Tab = Maps.newHashMap();
		String sql = "select RES_LOCAL_TABLE_NAME as rLocTabName from T_PRS_RESOURCE where RES_PKG_ID in (:resGroupId)";
		List<String> tabList = Lists.newArrayList();
		Map<String, Object> params = Maps.newHashMap();
		Set<String> groupSet;
		for (String ip : ip2Group.keySet())
		{
			groupSet = ip2Group.get(ip);
			params.put("resGroupId", groupSet);
			List<Map<String, Object>> rsList = prsJdbc.queryForList(sql, params);
			for (Map<String, Object> map : rsList)
			{
				tabList.add((String) map.get("rLocTabName"));
			}
			ip2Tab.put(ip, Sets.newHashSet(tabList));
			tabList.clear();
			params.clear();
			// Each group set is cleared right after its query and the map at the end, leaving the
			// input empty.
			groupSet.clear();
		}
		ip2Group.clear();
		return ip2Tab;
	}

	// connection functions for drs
	public Map<String, Set<String>> getAppSnMappings()
	{
		return getAppSnMappings(false);
	}

	public Map<String, Set<String>> getAppSnMappings(boolean isTmp)
	{
		// Maps app id to device serial numbers; isTmp chooses the temporary use-area table.
		final Map<String, Set<String>> app2person = Maps.newHashMap();
		Map<String, Set<String>> app2sn = Maps.newHashMap();
		final Map<String, Set<AppUserArea>> app2area = Maps.newHashMap();
		// read app use areas from MDP, then get persons from PAMS
		String sql;
		if (isTmp)
		{
			sql = "select taua.APP_ID as appId,taua.Type as type,taua.AREA_ID as areaId from T_TMP_APP_USE_AREA taua";
		}
		else
		{
			sql = "select aua.APP_ID as appId,aua.Type as type,aua.AREA_ID as areaId from T_APP_USE_AREA aua ";
		}
		mdpJdbc.getJdbcOperations().query(sql, new RowCallbackHandler()
		{
			@Override public void processRow(ResultSet rs) throws SQLException
			{
				String appId = rs.getString("appId");
				String type = rs.getString("type");
				String areaId = rs.getString("areaId");
				// Type is compared ignoring case; for a "person" row the area id is added straight
				// into the app's person set, and every other row becomes a filter resolved in pams
				// below.
				if ("person".equalsIgnoreCase(type))
				{
					putPerson2App(app2person, appId, Arrays.asList(areaId));
				}
				else
				{
					AppUserArea one = new AppUserArea(appId, type, areaId);
					if (!app2area.containsKey(appId))
						app2area.put(appId, Sets.<AppUserArea> newHashSet());
					app2area.get(appId).add(one);
				}
			}
		});

		Map<String, Object> params = Maps.newHashMap();
		for (String app : app2area.keySet())
		{
			Set<AppUserArea> conditions = app2area.get(app);
			Set<String> deptSet = getQueryDeptSet(conditions);
			Set<String> policeSet = getQueryProperty(conditions, "police");
			Set<String> sexSet = getQueryProperty(conditions, "sex");
			List<String> persons = Lists.newArrayList();
			// Dept, police and sex filters are appended only when their sets are non-empty, joined
			// with AND, while values within one filter are matched by in; an app whose filters all
			// come out empty runs the bare query and gets every person with flag=0.
			StringBuffer tmpSql = new StringBuffer("select p.id as id from T_PERSON p where flag=0 ");
			if (!CollectionUtils.isEmpty(deptSet))
			{
				tmpSql.append(" and p.dep_id in (:deptIds)");
				params.put("deptIds", deptSet);
			}
			if (!CollectionUtils.isEmpty(policeSet))
			{
				tmpSql.append(" and p.police in (:police)");
				params.put("police", policeSet);
			}
			if (!CollectionUtils.isEmpty(sexSet))
			{
				tmpSql.append(" and p.sex in (:sex)");
				params.put("sex", sexSet);
			}
			List<Map<String, Object>> rsList = pamsJdbc.queryForList(tmpSql.toString(), params);
			for (Map<String, Object> map : rsList)
			{
				persons.add((String) map.get("id"));
			}
			// Persons found here are merged with any ids already added from "person" rows for the
			// same app.
			putPerson2App(app2person, app, persons);
			params.clear();
		}

		// connection PAMS get sns
		for (String app : app2person.keySet())
		{
			Set<String> persons = app2person.get(app);
			// An app whose query found nobody has an empty set and gets no serials; "in ()" is
			// never bound.
			Set<String> sns = persons.isEmpty() ? Sets.<String> newHashSet() : querySns(persons);
			app2sn.put(app, sns);
			// Person sets and the person map are emptied once their serials are read; the returned
			// map holds separate sets.
			persons.clear();
		}
		app2person.clear();
		return app2sn;
	}

	public Map<String, Set<String>> getAppResGroupMappings()
	{
		return getAppResGroupMappings(false);
	}

	/**
	 * Maps app id to resource-group ids; isTmp reads T_TMP_APP_RES instead of T_APP_RES.
	 */
	public Map<String, Set<String>> getAppResGroupMappings(boolean isTmp)
	{
		String sql;
		if (isTmp)
		{
			sql = "select ar.RES_GROUP_ID as groupId,ar.APP_ID as app from T_TMP_APP_RES ar";
		}
		else
		{
			sql = "select ar.RES_GROUP_ID as groupId,ar.APP_ID as app from T_APP_RES ar";
		}
		final Map<String, Set<String>> app2Group = Maps.newHashMap();

		mdpJdbc.getJdbcOperations().query(sql, new RowCallbackHandler()
		{
			@Override public void processRow(ResultSet rs) throws SQLException
			{
				String groupId = rs.getString("groupId");
				String app = rs.getString("app");
				if (!app2Group.containsKey(app))
					app2Group.put(app, Sets.<String> newHashSet());
				app2Group.get(app).add(groupId);
			}
		});
		return app2Group;
	}

	public Map<String, Set<String>> getAppResMappings(Map<String, Set<String>> app2Group)
	{
		// One prs query per app over its group ids; rids is a reused list copied into a fresh set
		// per app, and the input sets and map are cleared, so feeding both this and
		// getAppTabMappings needs two getAppResGroupMappings calls.
		Map<String, Set<String>> app2res = Maps.newHashMap();
		List<String> rids = Lists.newArrayList();
		Map<String, Object> params = Maps.newHashMap();
		String sql = "select RES_ID as rid from T_PRS_RESOURCE where RES_PKG_ID in (:resGroupIds)";
		for (String app : app2Group.keySet())
		{
			Set<String> groupSet = app2Group.get(app);
			params.put("resGroupIds", groupSet);
			List<Map<String, Object>> rsList = prsJdbc.queryForList(sql, params);
			for (Map<String, Object> map : rsList)
			{
				rids.add((String) map.get("rid"));
			}
			app2res.put(app, Sets.newHashSet(rids));
			rids.clear();
			params.clear();
			groupSet.clear();
		}
		app2Group.clear();
		return app2res;
	}

	public Map<String, Set<String>> getAppTabMappings(Map<String, Set<String>> app2Group)
	{
		Map<String, Set<String>> app2Tab = Maps.newHashMap();
		String sql = "select RES_LOCAL_TABLE_NAME as rLocTabName from T_PRS_RESOURCE where RES_PKG_ID in (:resGroupIds)";
		Map<String, Object> params = Maps.newHashMap();
		List<String> tabList = Lists.newArrayList();
		for (String app : app2Group.keySet())
		{
			Set<String> groupSet = app2Group.get(app);
			// The single key is overwritten on each pass, so the next app's query binds its own
			// group set.
			params.put("resGroupIds", groupSet);
			List<Map<String, Object>> rsList = prsJdbc.queryForList(sql, params);
			for (Map<String, Object> map : rsList)
			{
				tabList.add((String) map.get("rLocTabName"));
			}
			app2Tab.put(app, Sets.newHashSet(tabList));
			tabList.clear();
			groupSet.clear();
		}
		app2Group.clear();
		return app2Tab;
	}

	// connection PAMS
	private Set<String> querySns(Set<String> persons)
	{
		Set<String> rst = Sets.newHashSet();
		// Only devices whose state is 3 are returned, with all person ids bound as one expanded in
		// list.
		String tmpSql = "select d.sn as sn from T_DEVICE d where d.state=3 and d.person_id in (:personIds)";
		Map<String, Object> params = Maps.newHashMap();
		params.put("personIds", persons);
		List<Map<String, Object>> rsList = pamsJdbc.queryForList(tmpSql, params);
		for (Map<String, Object> map : rsList)
		{
			rst.add((String) map.get("sn"));
		}
		return rst;
	}

	/**
	 * Keeps the area ids of conditions whose type equals the given one ignoring case; the result
	 * is an empty set, never null, when none match.
	 */
	private Set<String> getQueryProperty(Set<AppUserArea> conditions, String type)
	{
		Set<String> conditionIds = Sets.newHashSet();
		for (AppUserArea one : conditions)
		{
			if (type.equalsIgnoreCase(one.getType()))
				conditionIds.add(one.getAreaId());
		}
		return conditionIds;
	}

	private Set<String> getQueryDeptSet(Set<AppUserArea> conditions)
	{
		Set<String> depIds = getQueryProperty(conditions, "dep");
		Set<String> depIdSet = Sets.newHashSet();
		for (String depId : depIds)
		{
			// Null or blank dep ids are skipped without a query.
			if (StringUtils.hasText(depId))
			{
				List<String> ids = Lists.newArrayList();
				// Hierarchical query: starts at the given department and follows each row's
				// parent_id to the row with that id while flag=0, so the set gains the department
				// and its chain of parents.
				String sql = "select id from t_department start with id =:id connect by prior parent_id=id AND flag=0";
				Map<String, Object> params = Maps.newHashMap();
				params.put("id", depId);
				List<Map<String, Object>> rsList = pamsJdbc.queryForList(sql, params);
				for (Map<String, Object> map : rsList)
				{
					ids.add((String) map.get("id"));
				}
				depIdSet.addAll(ids);
			}
		}
		return depIdSet;
	}

	/**
	 * Creates the app's set on first use and then adds all persons; repeated ids collapse in the
	 * set.
	 */
	private void putPerson2App(Map<String, Set<String>> app2person, String appId,
			Collection<String> persons)
	{
		if (!app2person.containsKey(appId))
			app2person.put(appId, Sets.<String> newHashSet());
		app2person.get(appId).addAll(persons);
	}

	/**
	 * Closes every pool in the static map, including any registered by other instances, after
	 * which this instance's templates cannot get connections.
	 */
	public void closeDataSource()
	{
		for (String tag : dsMap.keySet())
		{
			dsMap.get(tag).close();
		}
	}

}
