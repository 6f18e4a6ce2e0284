/*
 * Groups GC log record lists by their record class and builds filtered views of them.
 * getOrCreateRecordList creates a list on first use, and the two getRecords overloads copy the
 * matching records into new lists, filtering either by a boolean method named on the record class
 * or by a public field whose text contains a given value. Both can also drop records for which the
 * converter yields null; with no filter and no converter they return the stored list itself.
 */
package gclog.util;

import gclog.model.spi.GCLogRecord;
import gclog.parser.spi.GCLogDataConverter;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.logging.Level;

public final class GCLARecordMap extends HashMap<Class<? extends GCLogRecord>, GCLARecordList<? extends GCLogRecord>> {

     private static final long serialVersionUID = 0L;

    @SuppressWarnings("unchecked")
    public <T extends GCLogRecord> GCLARecordList<T> getOrCreateRecordList(Class<T> klass) {
        // Unchecked cast: the list stored for klass is assumed to hold klass records, which holds
        // when lists are only created through this method.
        GCLARecordList<T> result = (GCLARecordList<T>) get(klass);
        if (result == null) {
            result = new GCLARecordList<T>();
            put(klass, result);
        }
        return result;
    }
    
    @SuppressWarnings("unchecked")
    public <T extends GCLogRecord>
        GCLARecordList<T> getRecords(Class<T> klass, GCLogDataConverter converter, String filter) {
        GCLARecordList<T> result = (GCLARecordList<T>) get(klass);
        // An unknown class yields null here, unlike the four-argument overload, which returns the
        // shared empty list.
        if (result == null)
            return null;
        
        if (((filter != null && !filter.isEmpty()) || converter != null)) {
            // apply filter
            if (filter != null && !filter.isEmpty()) {
                GCLARecordList<T> new_result = new GCLARecordList<T>();
                try {
                    // The filter must name a public no-argument method of klass returning a
                    // Boolean; records are kept when it returns true and, if a converter is given,
                    // when its value is non-null.
                    Method method = klass.getMethod(filter);
                    for (T r : result) {
                        if ((Boolean) method.invoke(r)) {
                            if (converter == null || converter.getValue(r) != null)
                                new_result.add(r);
                        }
                    }
                    // Only reached when every record was checked; after a reflection failure the
                    // error is logged and the unfiltered stored list is returned.
                    result = new_result;
                } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
                    java.util.logging.Logger.getLogger(GCLARecordMap.class.getName()).log(Level.SEVERE, null, ex);
                }
            } else { // converter != null
                GCLARecordList<T> new_result = new GCLARecordList<T>();
                for (T r : result) {
                    if (converter.getValue(r) != null)
                        new_result.add(r);
                }
                result = new_result;
            }
        } // converter == null
        
        return result;

    }

    
    @SuppressWarnings("unchecked")
    public <T extends GCLogRecord> 
        GCLARecordList<T> getRecords(Class<? extends GCLogRecord> klass, GCLogDataConverter converter, String filter_field, String filter_value) {
        GCLARecordList<T> result = (GCLARecordList<T>) get(klass);
        if (result == null)
            return GCLARecordList.emptyList();
        
        if (((filter_field != null && !filter_field.isEmpty()) || converter != null)) {
            // apply filter
            if (filter_field != null && !filter_field.isEmpty()) {
                GCLARecordList<T> new_result = new GCLARecordList<T>();
                try {
                    // The filter field must be public on klass; a record matches when the field is
                    // non-null and its toString contains filter_value as a case-sensitive
                    // substring, e.g. value 1024 matches "02".
                    Field field = klass.getField(filter_field);
                    for (T r : result) {
                        if (field.get(r) != null && field.get(r).toString().contains(filter_value)) {
                            if (converter == null || converter.getValue(r) != null)
                                new_result.add(r);
                        }
                    }
                    result = new_result;
                } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException ex) {
                    java.util.logging.Logger.getLogger(GCLARecordMap.class.getName()).log(Level.SEVERE, null, ex);
                }
            } else { // converter != null
                GCLARecordList<T> new_result = new GCLARecordList<T>();
                for (T r : result) {
                    if (converter.getValue(r) != null)
                        new_result.add(r);
                }
                result = new_result;
            }
        } // converter == null
        
        return result;
    }

}
