/*
 * Append-only list of GC log records stored in fixed 4096-slot array buckets, so growth never
 * copies earlier records. Writers and readers synchronize on the internal bucket list; iterators
 * walk indices up to the size seen when they were created and fail if the list grew meanwhile.
 * Static helpers provide read-only wrappers and a shared empty list.
 */
package gclog.util;

import gclog.model.spi.GCLogRecord;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

public class GCLARecordList<T extends GCLogRecord> implements Iterable<T> {

    /**
     * Shared read-only empty instance behind emptyList, returned for every element type by an
     * unchecked cast.
     */
    @SuppressWarnings("unchecked")
    private static final GCLARecordList<GCLogRecord> EMPTY = unmodifiableList(new GCLARecordList<GCLogRecord>());
    
    /**
     * LOG of 12 gives 4096-record buckets; index 5000 lands in bucket 5000 >> 12 = 1 at slot 5000
     * & 4095 = 904.
     */
    private static final int LOG = 12, BUCKET_SIZE = (1 << LOG), IDX_MASK = BUCKET_SIZE - 1;
    private final List<GCLogRecord[]> list = new ArrayList<GCLogRecord[]>();
    private GCLogRecord[] bucket = null;
    /**
     * Starting at BUCKET_SIZE makes the first add allocate the first bucket.
     */
    private int bucket_idx = BUCKET_SIZE;
    private int total_size = 0;
    
    public static <T extends GCLogRecord> GCLARecordList<T> emptyList() {
        return (GCLARecordList<T>)(GCLARecordList)EMPTY;
    }
    
    /**
     * The wrapper delegates reads to fromList, so it shows later additions to it; add throws
     * IllegalAccessError.
     */
    public static <T extends GCLogRecord> GCLARecordList<T> unmodifiableList(final GCLARecordList<T> fromList) {
        return new GCLARecordList<T>() {
            @Override
            public void add(T data) {
                throw new IllegalAccessError();
            }

            @Override
            public T get(int idx) {
                return fromList.get(idx);
            }

            @Override
            public boolean isEmpty() {
                return fromList.isEmpty();
            }

            @Override
            public Iterator<T> iterator() {
                return fromList.iterator();
            }

            @Override
            public int size() {
                return fromList.size();
            }
        };
    }

    public void add(T record) {
        synchronized(list) {
            if (bucket_idx == BUCKET_SIZE) {
                bucket = new GCLogRecord[BUCKET_SIZE];
                list.add(bucket);
                bucket_idx = 0;
            }
            bucket[bucket_idx ++] = record;
            total_size ++;
        }
    }
    
    @Override
    public Iterator<T> iterator() {
        // Snapshot of the size taken under the lock bounds this iterator.
        final int size_total;
        synchronized(list) {
            size_total = total_size;
        }
        return new Iterator<T>() {
            int idx = 0;
            
            @Override
            public boolean hasNext() {
                return idx < size_total;
            }

            @Override
            public T next() {
                // Any add after the iterator was created makes the next call throw
                // ConcurrentModificationException.
                if (size_total != total_size)
                    throw new ConcurrentModificationException();
                return get(idx++);
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("remove");
            }
        };
    }

    public boolean isEmpty() {
        synchronized(list) {
            return list.isEmpty();
        }       
    }

    /**
     * No bounds check: an index at or past size fails in the bucket list or returns a null slot of
     * the last bucket.
     */
    @SuppressWarnings("unchecked")
    public T get(int idx) {
        GCLogRecord record;
        synchronized(list) {
            GCLogRecord[] chunk = list.get(idx >> LOG);
            record = chunk[idx & IDX_MASK];     
        }
        return (T) record;
    }

    public int size() {
        synchronized(list) {
            return total_size;
        }   
    }
}
