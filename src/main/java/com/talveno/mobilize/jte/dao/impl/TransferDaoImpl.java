/*
 * Reads and writes transfer rows through the inherited jdbcTemplate. Most reads join each transfer
 * to its subscription to attach the subscription name and category name. TransferRowMapper copies
 * those aliased columns on top of the generic mapping, and getQueryForGetAll and getQueryForGet
 * supply the same join for the generic reads. The worker queries pick PENDING or DELIVERING
 * transfers whose subscription is in one of four provider statuses, oldest first. Updates change a
 * few columns of one transfer, chosen by id.
 */
package com.talveno.mobilize.jte.dao.impl;

import com.talveno.mobilize.jte.dao.TransferDao;
import com.talveno.mobilize.jte.model.Subscription;
import com.talveno.mobilize.jte.model.Transfer;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.simple.ParameterizedRowMapper;

public class TransferDaoImpl extends GenericDaoImpl<Transfer> implements
		TransferDao {

	public TransferDaoImpl(Class<Transfer> aType) {
		super(aType);
	}

	public List<Long> getIdsBySubscriptionId(long subscriptionId) {
		// The id is a long, so it is concatenated unquoted into the query.
		String sql = "select id from " + type.getSimpleName()
				+ " where subscriptionId=" + subscriptionId;

		List<Long> result = jdbcTemplate.queryForList(sql, Long.class);
		return result;
	}

	public List<Transfer> getTransfersByStatusList(List<Transfer.StatusType> statuseList) {
		// Statuses become a quoted comma list, for example 'A','B'; an empty list leaves the
		// in-list empty, so callers pass at least one status.
		String statusesString = "";

		for (Transfer.StatusType status : statuseList) {
			if (statusesString.length() > 0) {
				statusesString += ",";
			}
			statusesString += "'" + status.toString() + "'";
		}
		List<Transfer> result = jdbcTemplate
				.query("select t.*, s.name as subscriptionName, s.categoryName as categoryName from transfer t, subscription s where status in ("
						+ statusesString
						+ ") and t.subscriptionid = s.id order by createdOn",
						this.getRowMapper());

		return result;
	}
	
	/**
	 * Returns every transfer of the subscription with its name and category attached, with no
	 * ordering clause.
	 */
	public List<Transfer> getTransfersForSubscription(Subscription subscription){
		JdbcTemplate jdbcTemplate = new JdbcTemplate(this.jdbcTemplate.getDataSource());
		List<Transfer> result = jdbcTemplate.query("select t.*, s.name as subscriptionName, s.categoryName as categoryName from transfer t, subscription s where t.subscriptionid = s.id and t.subscriptionid = " +
		subscription.getId(), this.getRowMapper());
		return result;
	}
	
	@Override 
	public List<Transfer> getAllVisible(Integer doNotShowTransfersOlderThan){
		List<Transfer> all = this.getAll();
		List<Transfer> result = new ArrayList<Transfer>();
		for( Transfer transfer : all ) {
			Date createdOn = new Date( transfer.getCreatedOn().getTime() );
			Date arnoldSaysNao = new Date();
			Long diff = arnoldSaysNao.getTime() - createdOn.getTime();
			Long diffInDays = TimeUnit.DAYS.convert( diff, TimeUnit.MILLISECONDS );
			if (diffInDays >= 0 && diffInDays < Long.valueOf(doNotShowTransfersOlderThan.toString())) {
				result.add( transfer );
			}
		}
		return result;
	}
	
	protected String getQueryForGetAll(){
		return "select t.*, s.name as subscriptionName, s.categoryName as categoryName from transfer t, subscription s where t.subscriptionid = s.id";
	}
	
	protected String getQueryForGet(){
		return "select t.*, s.name as subscriptionName, s.categoryName as categoryName from transfer t, subscription s where t.subscriptionid = s.id and t.id=?";
	}
	
	@Override
	protected GenericDaoImpl<Transfer>.GenericRowMapper getRowMapper(){
		return new TransferRowMapper();
	}
	
	/**
	 * Reads the aliased columns subscriptionName and categoryName, so every query using this
	 * mapper must select them.
	 */
	protected class TransferRowMapper extends GenericDaoImpl<Transfer>.GenericRowMapper implements ParameterizedRowMapper<Transfer>{

		protected TransferRowMapper() {
			super();
		}

	    public Transfer mapRow(ResultSet rs, int rowNum) throws SQLException {

	        Transfer transfer = super.mapRow( rs, rowNum );
	        transfer.setSubscriptionName(rs.getString("subscriptionName"));
	        transfer.setCategoryName(rs.getString("categoryName"));
	        return transfer;
	    }
	}
	
	public void deleteTransfersForSubscription(Subscription subscription) {
		// Removes all transfers of the subscription in one statement.
		jdbcTemplate.update("delete from " + type.getSimpleName() + " where subscriptionId=?", new Object[]{subscription.getId()});
	}
	

	public void updateSubscriptionId(long newId, Transfer transfer) {
		jdbcTemplate.update("update " + type.getSimpleName()
				+ " set subscriptionId=? where id=?",
				new Object[] { newId, transfer.getId() });
	}

	public void updateStatus(long id, Transfer.StatusType status) {
		jdbcTemplate.update("update " + type.getSimpleName()
				+ " set status=? where id=?",
				new Object[] {status.toString(), id });
	}

	public void updateDeliveryId(long id, long deliveryId) {
		jdbcTemplate.update("update " + type.getSimpleName()
				+ " set deliveryId=? where id=?",
				new Object[] {deliveryId, id });		
	}

	/**
	 * Returns an empty list without querying when the id set is null or empty. The limit goes on a
	 * separate JdbcTemplate, so the shared template keeps its own maxRows. With the createdOn
	 * ordering, the result is the oldest pending transfers up to the limit. Example: limit 5 and
	 * ids {3, 9} build the in-list "3,9" and return at most five rows.
	 */
	public List<Transfer> getPendingTransferCandidates(int limit, Set<Long> allowSubscriptionIds) {
		List<Transfer> result = new ArrayList<Transfer>();
		if(allowSubscriptionIds != null && allowSubscriptionIds.size() > 0) {
			JdbcTemplate jdbcTemplate = new JdbcTemplate(this.jdbcTemplate.getDataSource());
			jdbcTemplate.setMaxRows(limit);
			
			String allowSubscriptionIdsString = "";
			for(Long subscriptionId : allowSubscriptionIds) {
				if(allowSubscriptionIdsString.length() > 0) {
					allowSubscriptionIdsString += ",";
				}
				allowSubscriptionIdsString += subscriptionId;
			}
				
			result = jdbcTemplate
					.query(  	"select t.*, s.name as subscriptionName, s.categoryName as categoryName from transfer t, subscription s " 
								+ "where t.status='PENDING' and t.subscriptionid = s.id " 
								+ "and ("			
								+ "(s.providerStatus = 'GOOD') or "
								+ "(s.providerStatus = 'CATEGORY_NOT_AVAILABLE') or "
								+ "(s.providerStatus = 'CATEGORY_NOT_AVAILABLE_FOR_DOWNLOAD') or "
								+ "(s.providerStatus = 'CATEGORY_NOT_AVAILABLE_FOR_UPLOAD')"
								+ ") "
								+ "and s.id in (" + allowSubscriptionIdsString + ") "
								+ "order by t.createdOn",
								this.getRowMapper());
		}		
		return result;
	}
	
	/**
	 * Same provider-status filter as the pending query, but for DELIVERING transfers that already
	 * have a positive packageId, with no row limit.
	 */
	public List<Transfer> getCandidatesForDeliveryStatusUpdate() {
		return jdbcTemplate
				.query( "select t.*, s.name as subscriptionName, s.categoryName as categoryName from transfer t, subscription s " 
						+ "where t.status='DELIVERING' and t.subscriptionid = s.id " 
						+ "and ("
						+ "(s.providerStatus = 'GOOD') or "
						+ "(s.providerStatus = 'CATEGORY_NOT_AVAILABLE') or "
						+ "(s.providerStatus = 'CATEGORY_NOT_AVAILABLE_FOR_DOWNLOAD') or "
						+ "(s.providerStatus = 'CATEGORY_NOT_AVAILABLE_FOR_UPLOAD')"
						+ ") "
						+ "and t.packageId > 0 "
						+ "order by t.createdOn",
						this.getRowMapper());
	}

	public void updateDownloadPath(long id, String downloadPath) {
		jdbcTemplate.update("update " + type.getSimpleName()
				+ " set downloadPath=? where id=?",
				new Object[] { downloadPath, id });		
	}

	/**
	 * Writes the final status, completion time and byte count in one statement, so they change
	 * together.
	 */
	public void updatePostTransfer(long id, Transfer.StatusType status, Timestamp completedOn, long bytesSaved) {
		jdbcTemplate.update("update " + type.getSimpleName()
				+ " set status=?, completedOn=?, bytesSaved=? where id=?",
				new Object[] { status.toString(), completedOn, bytesSaved, id });
	}
	
    public void updateTransferDownloadPath(long id, String downloadPath) {
    	this.jdbcTemplate.update("update " + type.getSimpleName() 
    			+ " set downloadPath=? where id=?",
    			new Object[]{downloadPath, id});
    }
    
	public void updateCompletedOn(long id, Timestamp completedOn) {
		jdbcTemplate.update("update " + type.getSimpleName()
				+ " set completedOn=? where id=?",
				new Object[] { completedOn, id });
	}
	
	// Changes every deliveryId of 0 to -1
	public void resetDeliveryIds() {
		jdbcTemplate.update(
				"update " + type.getSimpleName() + " set deliveryId=-1 where deliveryId=0");
	}

}
