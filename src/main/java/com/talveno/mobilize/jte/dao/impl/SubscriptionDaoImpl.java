/*
 * Reads and writes subscription rows through the inherited jdbcTemplate, in the table named by the
 * entity class's simple name, binding values as positional parameters. Full-row reads go through
 * SubscriptionRowMapper, which runs the generic mapping and then fills defaults for columns that
 * are null. Provider reads project distinct server URL, username and password into Provider
 * objects. Enum statuses and qualities are stored as their name or toString text. Updates are
 * keyed either by id, touching one row, or by mxServerURL, touching every subscription on that
 * server.
 */
package com.talveno.mobilize.jte.dao.impl;

import com.talveno.mobilize.jte.dao.SubscriptionDao;
import com.talveno.mobilize.jte.model.Provider;
import com.talveno.mobilize.jte.model.Subscription;
import com.talveno.mobilize.jte.model.Transfer;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.jdbc.core.simple.ParameterizedRowMapper;

public class SubscriptionDaoImpl extends GenericDaoImpl<Subscription> 
implements SubscriptionDao {
	
	public SubscriptionDaoImpl(Class<Subscription> aType) {
		super(aType);
	}
	
	/**
	 * Returns a subscription only when exactly one row has this name; no match and several matches
	 * both give null, so duplicate names make the lookup fail instead of picking one.
	 */
	public Subscription getByName(String name) {
		List<Subscription> result = jdbcTemplate.query("select * from " + type.getSimpleName() + " where name=?", new Object[] {name}, this.getRowMapper());
		
		if(result == null || result.size() != 1)
			return null;
		
		return result.get(0);
	}
	
	public void updateLastDownloadInfo(long id, Timestamp lastDownloadTime, 
										Transfer.TransferDownloadQuality lastDownloadQuality) {
		// The quality is stored by enum name and must not be null, since name() is called before
		// the update runs.
		this.jdbcTemplate.update(  "update " + type.getSimpleName() + " set " +
									"lastDownloadTime=?, lastDownloadQuality=? " + 
									"where id=?",
									new Object[] {	lastDownloadTime,
													lastDownloadQuality.name(),
													id });
	}
	
	/**
	 * The HashSet drops any repeated ids and keeps no order.
	 */
	public Set<Long> getSubscriptionIdsByProviderUrl(String mxServerURL) {
		List<Long> result = this.jdbcTemplate
				.queryForList("select id from " + type.getSimpleName()
						+ " where mxServerURL=?", Long.class,
						new Object[] { mxServerURL });
		return new HashSet<Long>(result);
	}
	
	/**
	 * Builds a quoted, comma-separated in-list, so statuses A and B become 'A','B'; the caller
	 * must pass at least one status, because an empty list leaves the in-list empty.
	 */
	public Set<Long> getIdsByProviderStatuses(List<Subscription.SubscriptionStatusType> statuses) {
		String statusesString = "";
		for(Subscription.SubscriptionStatusType status : statuses) {
			if(statusesString.length() > 0) {
				statusesString += ",";
			}
			statusesString += "'" + status.toString() + "'";
		}
		List<Long> result = this.jdbcTemplate
				.queryForList("select id from " + type.getSimpleName()
						+ " where providerStatus in (" + statusesString + ")", Long.class);
		
		return new HashSet<Long>(result);
	}

	@Override
	public void updatePostPollForNewDownloadTransfers(Long id, Subscription.SubscriptionStatusType providerStatus, 
												Timestamp lastUpdatedOn, Timestamp lastSkippedUpdatedOn) {
		// Writes the status and both poll timestamps in one statement, so they change together for
		// the row.
		this.jdbcTemplate.update("update " + type.getSimpleName() 
								+ " set providerStatus=?, lastUpdatedOn=?, lastSkippedUpdatedOn=? "
								+ "where id=?",
								new Object[] { providerStatus.toString(), lastUpdatedOn, lastSkippedUpdatedOn, id } );
	}
	
	public void updateProviderStatus(Long id, Subscription.SubscriptionStatusType providerStatus) {
		this.jdbcTemplate.update("update " + type.getSimpleName() 
								+ " set providerStatus=? "
								+ "where id=?",
								new Object[] { providerStatus.toString(), id } );		
	}

	public void updateProviderNameAndPassword(Long id, String providerName, String password) {
		this.jdbcTemplate.update("update " + type.getSimpleName() 
								+ " set name=?, password=? "
								+ "where id=?",
								new Object[] { providerName, password, id } );		
	}

	/**
	 * Keyed by server URL rather than id, so every subscription of that provider gets the same
	 * version string.
	 */
	public void updateApiVersion(String providerUrl, String apiVersionString) {
		this.jdbcTemplate.update("update " + type.getSimpleName() 
								+ " set apiversion=? "
								+ "where mxServerUrl=?",
								new Object[] { apiVersionString, providerUrl } );
	}
	
	/**
	 * Copies every UI-editable column in one update, leaving the timestamps, server URL and API
	 * version untouched; getProviderStatus() must be non-null because name() is called on it.
	 */
	public void updateFieldsEditableFromUi(Subscription subscription) {
		this.jdbcTemplate.update("update " + type.getSimpleName() 
								+ " set categoryName=?, name=?, password=?, downloadPath=?, "
								+ "uploadPath=?, canDownload=?, canUpload=?, enableDownload=?, enableUpload=?, channelName=?, categoryId=?, "
								+ "providerStatus=?, downloadExistingPackages=?, pollForChildren=?, createUniqueDownloadDirectory=? , preserveFileVersion=? "
								+ "where id=?",
								new Object[] {
											subscription.getCategoryName(),
											subscription.getName(),
											subscription.getPassword(),
											subscription.getDownloadPath(),
											subscription.getUploadPath(),
											subscription.getCanDownload(),
											subscription.getCanUpload(),
											subscription.getEnableDownload(),
											subscription.getEnableUpload(),
											subscription.getChannelName(),
											subscription.getCategoryId(),
											subscription.getProviderStatus().name(),
											subscription.getDownloadExistingPackages(),
											subscription.getPollForChildren(),
											subscription.getCreateUniqueDownloadDirectory(),
											subscription.getPreserveFileVersion(),
											subscription.getId()
								});		
	}
	
	public void updateDownloadExistingPackages(Long id, Boolean downloadExistingPackages) {
		this.jdbcTemplate.update("update " + type.getSimpleName() 
								+ " set downloadExistingPackages=? "
								+ "where id=?",
								new Object[] { downloadExistingPackages, id } );				
	}

	/**
	 * Unlike getSubscriptionIdsByProviderUrl, this returns fully mapped rows with defaults
	 * applied, in whatever order the database gives.
	 */
	public List<Subscription> getSubscriptionsByProviderUrl(String mxServerURL) {
		List<Subscription> result = this.jdbcTemplate.query("select * from " + type.getSimpleName() + " where mxServerURL=?", new Object[] {mxServerURL}, this.getRowMapper());	
        return result;
	}
	
	@Override
	public void updateLastUpdatedTimestamps(Subscription subscription) {
		this.jdbcTemplate.update(  "update " + type.getSimpleName() + " set " +
				"lastUpdatedOn=?, lastSkippedUpdatedOn=? where id=?",
				new Object[]{ 
				     subscription.getLastUpdatedOn(),
					 subscription.getLastSkippedUpdatedOn(),
					 subscription.getId() });
		
	}
	
	@Override
	protected GenericDaoImpl<Subscription>.GenericRowMapper getRowMapper(){
		return new SubscriptionRowMapper();
	}
	
	protected class SubscriptionRowMapper extends GenericDaoImpl<Subscription>.GenericRowMapper implements ParameterizedRowMapper<Subscription>{

		protected SubscriptionRowMapper() {
			super();
		}

	    /**
	     * Nullness is tested on the raw result-set column with getString, and the defaults
	     * overwrite what the generic mapper set: categoryId -1, canDownload, canUpload and
	     * enableDownload true, and apiVersion 1.0.0; enableUpload gets no default here.
	     */
	    public Subscription mapRow(ResultSet rs, int rowNum) throws SQLException {

	    	Subscription subscription = super.mapRow( rs, rowNum );

	    	// Apply defaults for columns that come back null
	    	if ( rs.getString( "categoryId" ) == null ) {
	    		subscription.setCategoryId( -1L );
	    	}  	    	
	    	if ( rs.getString( "canDownload" ) == null ) {
	    		subscription.setCanDownload( true );
	    	}
	    	if ( rs.getString( "canUpload" ) == null ) {
	    		subscription.setCanUpload( true );
	    	}
	    	if ( rs.getString( "enableDownload" ) == null ) {
	    		subscription.setEnableDownload( true );
	    	}
	    	if ( rs.getString( "apiVersion" ) == null ) {
	    		subscription.setApiVersion("1.0.0");
	    	}
	        
	        return subscription;
	    }

	}

	/**
	 * Each server URL appears once, even when many subscriptions share it.
	 */
	public List<String> getDistinctProviderUrls() {
		List<String> result = this.jdbcTemplate.queryForList("select distinct mxServerURL from " + type.getSimpleName(), String.class);
        return result;
	}

	@Override
	public Set<Provider> getProviders() {
		// Distinct applies to the URL, username and password together, so one URL stored with two
		// credential pairs yields two Provider objects.
		List<Provider> providers = this.jdbcTemplate.query("select distinct mxServerURL, username, password from " + type.getSimpleName(), new ProviderRowMapper());
		return new HashSet<Provider>(providers);
	}
	
	protected class ProviderRowMapper implements ParameterizedRowMapper<Provider>{
		
		@Override
	    public Provider mapRow(ResultSet rs, int rowNum) throws SQLException {
			Provider provider = new Provider();
			provider.setMxServerUrl(rs.getString("mxServerUrl"));		
			provider.setUsername(rs.getString("username"));
			provider.setPassword(rs.getString("password"));
			return provider;
		}
	}

	/**
	 * This overload is keyed by server URL, so it sets the status on every subscription of that
	 * provider at once.
	 */
	public void updateProviderStatus(String url, Subscription.SubscriptionStatusType providerStatus) {
		this.jdbcTemplate.update("update " + type.getSimpleName() 
				+ " set providerStatus=? "
				+ " where mxServerURL=?",
				new Object[] { providerStatus.toString(), url});
	}
}
