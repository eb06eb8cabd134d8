/*
 * Reads and deletes child channel update history rows through Spring JDBC, reusing the reflective
 * row mapping and table naming of GenericDaoImpl. A lookup by subscription and channel turns a
 * missing row into null instead of an exception.
 */
package com.talveno.mobilize.jte.dao.impl;

import com.talveno.mobilize.jte.dao.ChildChannelUpdateHistoryDao;
import com.talveno.mobilize.jte.model.ChildChannelUpdateHistory;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.simple.ParameterizedRowMapper;

public class ChildChannelUpdateHistoryDaoImpl extends GenericDaoImpl<ChildChannelUpdateHistory> implements ChildChannelUpdateHistoryDao {
	
	/**
	 * aType's simple name becomes the table name for the inherited queries and for the delete
	 * below, so it must match the table.
	 */
	public ChildChannelUpdateHistoryDaoImpl(Class<ChildChannelUpdateHistory> aType) {
		super(aType);
	}
	
	protected GenericDaoImpl<ChildChannelUpdateHistory>.GenericRowMapper getRowMapper() {
		return new ChildChannelUpdateHistoryRowMapper();
	}
	
	@Override
	public ChildChannelUpdateHistory getChildChannelUpdateHistoryBySubscriptionId(long subscriptionId, long channelId) {
		ChildChannelUpdateHistory result = null;
		try {
			// queryForObject throws EmptyResultDataAccessException when no row matches, and the
			// catch turns that into null. A query matching two or more rows still throws. Both ids
			// are bound as strings.
			result = jdbcTemplate.queryForObject(
					"select * from childchannelupdatehistory where subscriptionid = ? and channelid = ? ",
					new Object[] { String.valueOf(subscriptionId), String.valueOf(channelId)},
					getRowMapper());
		} catch (EmptyResultDataAccessException exception) {
			logger.debug("no result found for subscriptionId= " + subscriptionId + ", channelId=" + channelId);
		}
		return result;
	}
	
	protected class ChildChannelUpdateHistoryRowMapper extends GenericRowMapper implements ParameterizedRowMapper<ChildChannelUpdateHistory> {
		
		protected ChildChannelUpdateHistoryRowMapper() {
			super();
		}

		@Override
		public ChildChannelUpdateHistory mapRow(final ResultSet rs, final int rowNum) throws SQLException {
			ChildChannelUpdateHistory history = super.mapRow(rs, rowNum);			
			return history;
		}
	}
	
	public void deleteChildChannelUpdateHistoryBySubscriptionId(long subscriptionId) {
		// Removes the rows for this subscription on every channel.
		jdbcTemplate.update("delete from " + type.getSimpleName() + " where subscriptionId=?",
				new Object[] { String.valueOf(subscriptionId) });
	}
}
