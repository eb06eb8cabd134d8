package com.talveno.mobilize.jte.dao;

import com.talveno.mobilize.jte.exception.ObjectNotFoundException;

import java.util.List;

/**
 * Rows are addressed by a numeric id. save inserts an object whose id is -1 and updates any other
 * object by its id.
 */
public interface GenericDao<T> {

	/**
	 * Get all records 
	 * 
	 * @return
	 */
	public List<T> getAll();
	
	/**
	 * Get record by unique Id
	 * 
	 * @param uniqueId
	 * @return one object if a match is found, Null otherwise
	 */
	public T get(final Long uniqueId);
	
	/**
	 * Insert or update an object to the database . 
	 * 
	 * @param object - The object to insert
	 * @return the updated object
	 */
	public T save(final T object) throws ObjectNotFoundException;
	
	/**
	 * Delete the object with uniqueId as key from the database.
	 * 
	 * @param uniqueId
	 */
	public void delete(Long uniqueId);

	/**
	 * Delete record 
	 *
	 * @param object
	 */
	public void delete(T object);
	
	/**
     * Get total number of rows
     * @return the number of rows
     */
    public int getNumberOfRows();
    
    /**
     * Resets the table's id sequence so the next generated id follows the current largest id.
     */
    public void restartIdentityColumn();
}
