package com.talveno.mobilize.jte.dao.impl;

import com.talveno.mobilize.jte.annotation.Transient;
import com.talveno.mobilize.jte.dao.GenericDao;
import com.talveno.mobilize.jte.exception.ObjectNotFoundException;
import com.talveno.mobilize.jte.model.Persisted;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.simple.ParameterizedRowMapper;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

/**
 * Maps a Persisted type to a table named after the class's simple name. Each getter/setter pair
 * maps to a column named after its property, and fields annotated Transient are never read or
 * written.
 */
@SuppressWarnings("rawtypes")
public abstract class GenericDaoImpl<T extends Persisted> implements GenericDao<T> {
	
	Logger logger = Logger.getLogger(GenericDaoImpl.class);
	
	protected JdbcTemplate jdbcTemplate = null;
	protected Class<T> type = null;

    public GenericDaoImpl(Class<T> aType) {
        this.type = aType;
    }
    
    /**
     * Must be called before any query, because jdbcTemplate stays null until then.
     */
    public void setDataSource(DataSource dataSource) {
    	this.jdbcTemplate = new JdbcTemplate( dataSource);
    }

	@Override
	public List<T> getAll() {
		final List<T> result = jdbcTemplate.query( getQueryForGetAll(), getRowMapper());
		return result;
	}

	@Override
	public T get(final Long id) {
		// Zero matches and several matches both give null.
		final List<T> result = jdbcTemplate.query( getQueryForGet(), new Object[] {id}, getRowMapper());
		if ((result != null) && (result.size() == 1)) {
			return result.get(0);
		} else {
			return null;
		}
	}
	
    @Override
    public T save(final T object) throws ObjectNotFoundException {
        // An id of -1 marks an object not yet stored. insert sets the generated id on that object
        // and returns it.
        if (object.getId() == -1) {
            return insert( object);
        } else {
            update(object);
        }
        return object;
    }
   
	@Override
	public void delete(final Long id) {
        jdbcTemplate.update( "delete from " + type.getSimpleName() + " where ID=?",
        		new Object[] { id });
	}
	
	@Override
	public void delete(final T object) {
        jdbcTemplate.update( "delete from " + type.getSimpleName() + " where ID=?",
        		new Object[] { object.getId() });
	}
	
    public int getNumberOfRows() {
        return jdbcTemplate.queryForInt( "select count(0) from " + type.getSimpleName());
    }

	protected abstract GenericRowMapper getRowMapper();
	
	/**
	 * Fills a new instance of type through its public setters. A setter setX reads column x with
	 * the ResultSet getter named after its parameter type. For example, setCompletedOn(Timestamp)
	 * uses getTimestamp("completedOn") and setId(long) uses getLong("id"). Any exception fails the
	 * read as an SQLException, so no part-filled object is returned.
	 */
	protected abstract class GenericRowMapper implements ParameterizedRowMapper<T> {

	    @Override
		public T mapRow( final ResultSet rs, final int rowNum) throws SQLException {
			T result = null;
			try {									
				result = type.newInstance();
				for (final Method method : type.getMethods()) {
					if (method.getName().startsWith("set")) {
						// setFoo maps to field and column foo. A setter with no same-named field
						// makes the lookup below return null, which fails the read of the row.
						final String fieldName = getFirstLetterLowerCase(method.getName().substring("set".length()));
						
						// Ignore fields that are annotated as transient
						if (getInheritedFieldByName(type, fieldName).getAnnotation( Transient.class) != null) {
							continue;
						}
						
						// Get setter method type. All setter, getter methods handle primitive types, all other supported types must also have a setter and getter named set/getX.
						final Class<?> typeClass = method.getParameterTypes()[0];
						
						// Enums are read as strings and converted with valueOf, so the column must
						// hold the constant's name. A null column sets the property to null.
						if (typeClass.isEnum()) {
							Method rsGetter = rs.getClass().getMethod( "getString", String.class);
							final Method enumMethod =  typeClass.getMethod( "valueOf", String.class);
							
							// if mapped field from db is null, set null    					
							if (rsGetter.invoke( rs, fieldName)== null) {
								method.invoke( result, (String)rsGetter.invoke( rs, fieldName));
							} else { // if mapped field from db is set, return enum object
								method.invoke( result, enumMethod.invoke( null, (String)rsGetter.invoke( rs, fieldName)));
							}
							
						} else {											
							final String typeName = typeClass.getSimpleName();
							// it is safe to call <typeName> getter method here because all the resultset getter starts with get
							Method rsGetter = rs.getClass().getMethod("get" + getFirstLetterUpperCase(typeName), String.class);
							method.invoke(result, rsGetter.invoke(rs, fieldName));
						};
					}
				}
			} catch (Exception e) {
                throw new SQLException( "Error in row mapper", e);
			}
			return result;
		}							
	}
	
	private String getFirstLetterUpperCase(final String text) {
		return text.substring(0, 1).toUpperCase() + text.substring(1);
	}
	
	private String getFirstLetterLowerCase( final String text) {
		return text.substring( 0, 1).toLowerCase() + text.substring( 1);
	}
	
	/**
	 * Returns the public getters except getClass, with getId moved to index 0. insert and update
	 * skip index 0, and update reads the id from it, so the type must have getId.
	 */
	private List<Method> getGetters() {
		final List<Method> getters = new ArrayList<Method>();		
		for (final Method method : type.getMethods()) {
			if ( method.getName().startsWith( "get") &&  !method.getDeclaringClass().equals( Object.class)) {
				final String fieldName = method.getName().substring( "get".length());
				if ( fieldName.equals( "Id")) {
					getters.add( 0, method); // put id as first , to make insert easy
				} else {
					getters.add(method);
				}
			}
		}			
		return getters;
	}

    private PreparedStatement getInsertStatement(final T object, final Connection connection) throws SQLException {
        // Prepare an insert statement
        final List<Method> getters = getGetters();
        // Builds "insert into T (a, b) values (?, ?)" with one column per non-transient getter
        // other than getId.
        final StringBuffer statementBeginning = new StringBuffer().append( "insert into " + type.getSimpleName() + " (");
        final StringBuffer statementEnd = new StringBuffer().append( ") values (");
        boolean appendComa = false;
        for (int i = 1; i < getters.size(); i++) { // don't include the first, which is id
            final Method objectGetter = getters.get( i);
            try {
            	final String fieldName = getFirstLetterLowerCase(objectGetter.getName().substring("get".length()));
            	
            	// Ignore fields that are annotated as transient
            	if (getInheritedFieldByName( object.getClass(), fieldName).getAnnotation(Transient.class) != null) {
            		continue;
            	}
            			                
                if (appendComa) {
                	statementBeginning.append(", ");
                	statementEnd.append(", ");
                }            
                statementBeginning.append(fieldName);
                statementEnd.append("?");
                appendComa = true;                
            } catch (Exception e) {
                logger.error("Error creating prepared statement for INSERT. ", e);
            	// If a field lookup fails, null is returned instead of a statement.
            	return null;
            }
        }        
        // Asks the driver to return the generated ID column so insert can read it from the key
        // holder.
        final PreparedStatement ps = connection.prepareStatement( statementBeginning.toString() + statementEnd.toString() + ")", new String[] {"ID"});
        
        // Set all fields			
        int persistedFieldsCount = 1;   
        // Binding walks the getters in the same order, with the same transient skips, as the
        // column list above. This puts each value on its own placeholder, and JDBC indexes start
        // at 1.
        for (int i = 1; i < getters.size(); i++) { // don't include the first, which is id
            final Method objectGetter = getters.get( i);
            try {	
             	final String fieldName = getFirstLetterLowerCase(objectGetter.getName().substring("get".length()));
            	final Field field = getInheritedFieldByName( object.getClass(), fieldName);

            	// Ignore fields that are annotated as transient
            	if (field.getAnnotation(Transient.class) != null) {            		
            		continue;
            	}
            	
                // Enums are stored by name(). A null enum is bound as a null string.
                if (objectGetter.getReturnType().isEnum()) {
                    final Method psSetter =  ps.getClass().getMethod("setString", int.class, String.class); 
                    final Method enumMethod = field.getType().getMethod("name");       		
                    // if enum field is null in the object, we should set the db field as null   
                    if (objectGetter.invoke(object)== null) {   
                         psSetter.invoke( ps, persistedFieldsCount, objectGetter.invoke( object));
                    } else {
                    	psSetter.invoke( ps, persistedFieldsCount, enumMethod.invoke(  objectGetter.invoke( object)));
                    }
               } else {
                    // The setter is chosen by the getter's return type; for example, a long getter
                    // uses setLong(int, long). A type with no PreparedStatement setter of that
                    // exact signature ends in the catch below, which closes the statement and throws.
                    final Method psSetter =  ps.getClass().getMethod("set" + getFirstLetterUpperCase(objectGetter.getReturnType().getSimpleName()), int.class, objectGetter.getReturnType());
                    psSetter.invoke( ps, persistedFieldsCount, objectGetter.invoke( object));
                }
                persistedFieldsCount++;
            } catch (Exception e) {
            	logger.error("Error creating prepared statement for INSERT. ", e);
            	ps.close();
            	throw new SQLException("Error creating prepared statement for INSERT", e);
            }
        }
        return ps;
	}

    private T insert( final T object) {
        // The same creator is used for the retry, so the statement is built again each time.
        final PreparedStatementCreator psc = new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement( final Connection connection) throws SQLException {
                return getInsertStatement( object, connection);
            }
        };

        KeyHolder keyHolder;

        try {
            keyHolder = new GeneratedKeyHolder();
            jdbcTemplate.update( psc, keyHolder);
        } catch (DuplicateKeyException e) {
            logger.error(e.getMessage());
            logger.warn("attempting to fix DuplicateKeyException by restarting identity column (id) for table: " + type.getSimpleName());
            this.restartIdentityColumn();

            try {
                keyHolder = new GeneratedKeyHolder();
                jdbcTemplate.update(psc, keyHolder);
                logger.warn("successfully fixed DuplicateKeyException by restarting identity column (id) for table: " + type.getSimpleName());

            } catch (DuplicateKeyException ex) {
                logger.error("unable to fix duplicate key exception on insert by restarting identity column (id)", ex);
                throw ex;
            }
        }

        // The id generated by the database replaces -1 on the object.
        object.setId(keyHolder.getKey().longValue());
        return object;
    }

    @Override
    public void restartIdentityColumn() {
        try {
            logger.debug("restarting identity column (id) for table: " + type.getSimpleName());
            // For example, with a largest id of 41 the column restarts at 42. Failures are only
            // logged, so the retry in insert still runs.
            long nextSequenceValue = jdbcTemplate.queryForLong("select max(id) + 1 from " + type.getSimpleName());
            jdbcTemplate.execute("alter table " + type.getSimpleName() + " alter column id restart with " + nextSequenceValue);
        } catch (DataAccessException dae) {
            logger.error("error restarting identity column (id) for table: " + type.getSimpleName());
        }
    }

	/**
	 * Writes every non-transient property except id to the row with the object's ID. Throws
	 * ObjectNotFoundException when no row has that id.
	 */
	private void update(final T object) throws ObjectNotFoundException {
		
    	final List<Method> getters = getGetters();    	
    	Object objectId = null;
    	final StringBuffer statementBeginning = new StringBuffer().append( "update " + type.getSimpleName() + " set ");
    	boolean appendComa = false; 	
        // Builds "update T set a=?, b=?" in getter order.
        for (int i = 1; i < getters.size(); i++) { // don't include the first, which is id
            final Method method = getters.get(i);
            try {
            	final String fieldName = getFirstLetterLowerCase(method.getName().substring("get".length()));
            	
            	// Ignore fields that are annotated as transient
            	if (getInheritedFieldByName( object.getClass(), fieldName).getAnnotation( Transient.class) != null) {
            		continue;
            	}
            			                
                if (appendComa) {
                	statementBeginning.append(", ");
                }            
                statementBeginning.append(fieldName + "=?");
                appendComa = true;
            } catch (Exception e) {
            	logger.error("Error creating prepared statement for INSERT. ", e);
            	throw new RuntimeException(e);
            }
        }
        // Values are collected in the same order, with the same skips, as the set clause built
        // above.
        final List<Object> params = new ArrayList<Object>();
        try {
            for (int i = 1; i < getters.size(); i++) { // don't include the first, which is id

            	final Method method = getters.get(i);
            	final String fieldName = getFirstLetterLowerCase(method.getName().substring("get".length()));
            	final Field field = getInheritedFieldByName( object.getClass(), fieldName);
            	// Ignore fields that are annotated as transient
            	if (field.getAnnotation(Transient.class) != null) {
            		continue;
            	}
            	// if enum field is null in the object, we should set the db field as null
            	if (field.getType().isEnum()) {
              	  final Method enumMethod = field.getType().getMethod("name");
                	if (method.invoke( object)== null) {     	  
                		params.add( method.invoke( object)); 
           		   } else {    
           			 	params.add(enumMethod.invoke( method.invoke(object)));
                   }         	
            	} else {          
            		params.add(method.invoke( object)); 
            	}
            	
            }
            // The id goes last to match the trailing "where ID=?". Index 0 is getId, as ordered by
            // getGetters.
            objectId = getters.get(0).invoke( object);
            params.add(objectId);
        } catch (Exception e) {
           logger.error("Error creating prepared statement for INSERT. ", e);
           throw new RuntimeException(e);
        }                  
		final int numRowsAffected =  jdbcTemplate.update( statementBeginning.toString() + " where ID=?",
				params.toArray( new Object[0]));
		
		if (numRowsAffected == 0) {
			throw new ObjectNotFoundException( "object not found with Id: " + object.getId());
		}
	}
	
	// Get all fields of given class (include fields of super class)
    public static List<Field> getInheritedFields(final Class<?> type) {
        final List<Field> fields = new ArrayList<Field>();            
        // Walks from type up to Object, so subclass fields come before superclass fields.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            fields.addAll(Arrays.asList(c.getDeclaredFields()));
        }
        return fields;
    }
    
    // Get field of given class and its superclass. Return null if field is not founded
	public static Field getInheritedFieldByName(final Class<?> type, final String fieldName) {
		// The first match wins, so a subclass field hides a superclass field of the same name.
		final List<Field> fields = getInheritedFields(type);		
		for (Field field : fields) {
			if (field.getName().equals(fieldName)) {
				return field;
			}
		}		
		return null;
	}
    
    protected String getQueryForGetAll() {
    	return "select * from " +  type.getSimpleName();
    }
    
    protected String getQueryForGet() {
    	return "select * from " +  type.getSimpleName() + " where ID=?";
    }


}
