/*
 * Fills a JVM header record from prefixed "key: value]" log lines by matching each key against the
 * id on an annotated field. The nested parser splits a line, maps older key names to current ones,
 * and then either handles start-time keys itself or finds the field by reflection and lets a
 * type-based setter convert the text. The start-time pair is handled in two steps, with the first
 * value held in parser state until the millisecond value arrives. The header being filled comes
 * from the parser state, so every line writes into that one shared instance.
 */
package gclog.model.record;

import gclog.model.api.GCLogLineInfoProvider;
import gclog.model.api.GCLogUnits;
import gclog.model.api.Timestamp;
import gclog.model.infotype.CPUInfo;
import gclog.model.infotype.CacheLocation;
import gclog.model.infotype.TSCInfo;
import gclog.parser.api.ParserException;
import gclog.parser.api.ParserState;
import gclog.parser.spi.GCLogLineParser;
import gclog.parser.support.FieldSetterSupport;
import gclog.util.Utilities;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Plain data holder whose public fields are set by reflection; any field the log never names keeps
 * its Java default, so boxed types stay null while int, long and boolean fields read as 0 or
 * false.
 */
public final class GCLogHeader {

    /**
     * Handles both header prefixes the same way; the one instance keeps the raw start-time text
     * between calls until reset clears it.
     */
    public static final class GCHHParser implements GCLogLineParser {
        @Override
        public Collection<String> getPrefixes() {
            return Arrays.asList("GCHH", "GCHS");
        }

        /**
         * Returns false only when a line lacks either of its two colons, throws when there is no
         * closing bracket, and otherwise returns true, including for keys that match no field, so
         * those lines are consumed and dropped.
         */
        @Override
        public boolean parseLine(ParserState parserState, String prefix, String line) throws ParserException {
            final int idx = line.indexOf(':');
            if (idx < 0)
                return false;

            // Drops everything up to the first colon; for "GCHH: OS Name: Linux ]" this leaves "OS
            // Name: Linux ]".
            line = line.substring(idx + 1).trim();
            final int idx2 = line.indexOf(':');
            if (idx2 < 0)
                return false;

            // Lower-casing makes matching case-insensitive, so annotation ids and alias keys must
            // be written in lower case; the example gives key "os name".
            String key = line.substring(0, idx2).trim().toLowerCase();
            // The value runs to the last bracket, not the first, so a value that itself holds ']'
            // stays whole; in the example it is "Linux".
            final int closingIdx = line.lastIndexOf(']');
            if (closingIdx < 0)
                throw new ParserException("No closing bracket");

            // Aliasing runs before both the start-time checks and the field lookup, so an old key
            // reaches the field of its new id.
            if (idAltMap.containsKey(key))
                key = idAltMap.get(key);

            GCLogHeader header = parserState.getHeader();
            CharSequence value = Utilities.trim(line.subSequence(idx2 + 1, closingIdx));
            // Start-time keys are treated specially only until a time zone is set; after that they
            // match no field and are silently ignored.
            if (header.timeZone == null) {
                // The textual start time is only stored here, because the zone guess also needs
                // the millisecond value from a later line.
                if ("start time".equals(key)) {
                    vmStartTime = value.toString();
                    return true;
                } else if ("start time ms".equals(key)) {
                    long ms = Long.parseLong(value.toString());
                    header.jvm_start_time = Timestamp.of(ms, TimeUnit.MILLISECONDS);
                    // Setting the zone here also ends the special handling above for any later
                    // start-time lines.
                    header.timeZone = Utilities.guessTimeZone(ms, vmStartTime);
                    return true;
                }
            }
            // Scans every declared field on each call and stops at the first whose annotation id
            // equals the key, so duplicate ids would leave all but one field unreachable.
            for (Field f : GCLogHeader.class.getDeclaredFields()) {
                GCHH annotation = f.getAnnotation(GCHH.class);
                if (annotation != null && annotation.id().equals(key)) {
                    try {
                        Class<?> type = f.getType();
                        // The setter is chosen by the field's declared type, so a new field type
                        // needs a registered setter or this line throws InternalError.
                        FieldSetterSupport.FieldSetter setter = FieldSetterSupport.getSetterFor(type);
                        if (setter == null)
                            throw new InternalError("Unhandled type " + type + " of a field " + f.getName());

                        // Conversion errors reported as IllegalArgumentException are rethrown as
                        // ParserException tied to the current parser state.
                        setter.setField(header, f, value);
                        return true;
                    } catch (IllegalArgumentException ex) {
                        throw new ParserException(parserState, ex);
                    }
                }
            }
            return true;
        }

        @Override
        public GCLogLineInfoProvider getLineDescriptionProvider() {
            return null;
        }

        /**
         * Clears only the held start-time text; the header itself lives in the parser state and is
         * not touched here.
         */
        @Override
        public void reset() {
            vmStartTime = null;
        }

        /**
         * Holds the textual start time between the two start-time lines.
         */
        private String vmStartTime;

        // Maps older header ids to their current names
        private static final Map<String, String> idAltMap = new HashMap<>();

        static {
            // The target key is the current id on use_zmm, so an old-style line still sets that
            // field.
            idAltMap.put("use zmm", "use zst");
            // Redirects to the id annotated on javaSystemMax_mb.
            idAltMap.put("zing system max", "java system max");
        }
    }

    /**
     * Runtime retention is required because the parser reads these annotations through reflection
     * while parsing.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ ElementType.FIELD })
    public @interface GCHH {
        public String id();

        // Records the unit of a numeric value as metadata; the parser here matches fields on id
        // alone.
        public GCLogUnits units() default GCLogUnits.UNSPECIFIED;
    }

    @GCHH(id = "zing name")
    public String vm_name;

    @GCHH(id = "zing release")
    public String vm_release;

    @GCHH(id = "zst version")
    public String zst_version;

    @GCHH(id = "zst api")
    public String get_azmem_api_version;

    @GCHH(id = "os name")
    public String os_name;

    @GCHH(id = "os release")
    public String os_release;

    @GCHH(id = "hardware")
    public String hardware_type;

    /**
     * Filled by whatever setter is registered for the CPUInfo type, which receives the raw trimmed
     * value text.
     */
    @GCHH(id = "ncpus")
    public CPUInfo cpu_info;

    @GCHH(id = "tsc")
    public TSCInfo tsc_info;

    @GCHH(id = "machine name")
    public String machine_name;

    @GCHH(id = "model name")
    public String cpu_model;

    @GCHH(id = "physical id")
    public int max_cpu_id;

    /*
     * Cgroup information
     */
    @GCHH(id = "zing vm running in container")
    public Boolean zing_vm_is_running_in_container;

    @GCHH(id = "container engine")
    public String container_engine;

    @GCHH(id = "container type")
    public String cg_type;

    @GCHH(id = "active processor count")
    public int cg_active_processor_count;

    @GCHH(id = "available memory nodes")
    public String cg_available_memory_nodes;

    @GCHH(id = "available cpus")
    public String cg_available_cpus;

    @GCHH(id = "cpu quota, us", units = GCLogUnits.MICROSECONDS)
    public int cg_cpu_quota_us;

    @GCHH(id = "cpu period, us", units = GCLogUnits.MICROSECONDS)
    public int cg_cpu_period_us;

    @GCHH(id = "cpu shares")
    public int cg_cpu_shares;

    @GCHH(id = "memory and swap limit, bytes", units = GCLogUnits.BYTES)
    public long cg_memory_and_swap_limit_bytes;

    @GCHH(id = "memory limit, bytes", units = GCLogUnits.BYTES)
    public long cg_memory_limit_bytes;

    @GCHH(id = "memory soft limit, bytes", units = GCLogUnits.BYTES)
    public long cg_memory_soft_limit_bytes;

    /*
     * Cgroup information ends
     */
    @GCHH(id = "process id")
    public Integer current_process_id;

    @GCHH(id = "sequence no.")
    public int sequence_number;

    /**
     * Boxed, so a log without this key leaves null rather than 0, letting callers tell absent from
     * zero.
     */
    @GCHH(id = "system ram max", units = GCLogUnits.MEGABYTES)
    public Integer system_ram_total;

    @GCHH(id = "system ram free", units = GCLogUnits.MEGABYTES)
    public int system_ram_free;

    @GCHH(id = "linux memory max", units = GCLogUnits.MEGABYTES)
    public int reserve_at_config_linux_memory_max_mb;

    @GCHH(id = "zing memory configuration policy")
    public String zmm_configuration_policy;

    @GCHH(id = "zing memory partition size", units = GCLogUnits.MEGABYTES)
    public int system_zing_memory_config_system_zing_memory_total_mb;

    @GCHH(id = "zing reservable max", units = GCLogUnits.MEGABYTES)
    public int system_zing_memory_config_max_reservable_mb;

    @GCHH(id = "zing contingency max", units = GCLogUnits.MEGABYTES)
    public int system_zing_memory_config_max_contingency_mb;

    @GCHH(id = "zing pause max", units = GCLogUnits.MEGABYTES)
    public int system_zing_memory_config_max_pause_mb;

    @GCHH(id = "linux memory available", units = GCLogUnits.MEGABYTES)
    public int reserve_at_launch_linux_memory_available_mb;

    @GCHH(id = "zing overall upper limit", units = GCLogUnits.MEGABYTES)
    public int system_zing_memory_launch_overall_upper_limit_mb;

    @GCHH(id = "zing total reserved", units = GCLogUnits.MEGABYTES)
    public int system_zing_memory_launch_total_reserved_mb;

    @GCHH(id = "zing initial reserved", units = GCLogUnits.MEGABYTES)
    public int system_zing_memory_launch_initial_reserved_mb;

    @GCHH(id = "zing reservable upper limit", units = GCLogUnits.MEGABYTES)
    public int system_zing_memory_launch_upper_limit_reservable_mb;

    @GCHH(id = "zing reservable reserved", units = GCLogUnits.MEGABYTES)
    public int system_zing_memory_launch_reserved_reservable_mb;

    @GCHH(id = "zing reservable initial reserved", units = GCLogUnits.MEGABYTES)
    public int system_zing_memory_launch_initial_reserved_reservable_mb;

    @GCHH(id = "zing contingency upper limit", units = GCLogUnits.MEGABYTES)
    public int system_zing_memory_launch_upper_limit_contingency_mb;

    @GCHH(id = "zing contingency reserved", units = GCLogUnits.MEGABYTES)
    public int system_zing_memory_launch_reserved_contingency_mb;

    @GCHH(id = "zing contingency initial reserved", units = GCLogUnits.MEGABYTES)
    public int system_zing_memory_launch_initial_reserved_contingency_mb;

    @GCHH(id = "zing pause upper limit", units = GCLogUnits.MEGABYTES)
    public int system_zing_memory_launch_upper_limit_pause_mb;

    @GCHH(id = "zing pause reserved", units = GCLogUnits.MEGABYTES)
    public int system_zing_memory_launch_reserved_pause_mb;

    @GCHH(id = "zing pause initial reserved", units = GCLogUnits.MEGABYTES)
    public int system_zing_memory_launch_initial_reserved_pause_mb;

    @GCHH(id = "process zing maximum", units = GCLogUnits.MEGABYTES)
    public int process_zing_memory_max_mb;

    @GCHH(id = "process zing reserved (-xmx)", units = GCLogUnits.MEGABYTES)
    public Integer java_heap_Xmx_mb;

    @GCHH(id = "java system max", units = GCLogUnits.MEGABYTES)
    public int javaSystemMax_mb;

    /*
     * JIT cache sizes
     */
    @GCHH(id = "code cache location")
    public CacheLocation code_cache_location;

    @GCHH(id = "code cache min", units = GCLogUnits.MEGABYTES)
    public Integer code_cache_initial_size_mb;

    @GCHH(id = "code cache max", units = GCLogUnits.MEGABYTES)
    public Integer code_cache_size_limit_mb;

    @GCHH(id = "code cache mlocked")
    public Boolean code_cache_is_mlocked;

    @GCHH(id = "monitor cache location")
    public CacheLocation monitor_cache_location;

    @GCHH(id = "monitor cache min", units = GCLogUnits.MEGABYTES)
    public Integer monitor_cache_initial_size_mb;

    @GCHH(id = "monitor cache max", units = GCLogUnits.MEGABYTES)
    public Integer monitor_cache_size_limit_mb;

    @GCHH(id = "monitor cache mlocked")
    public Boolean monitor_cache_is_mlocked;

    /*
     * JIT cache sizes ends
     */

    @GCHH(id = "compiler tier 1")
    public String tier1_compiler;

    @GCHH(id = "compiler tier 2")
    public String tier2_compiler;

    @GCHH(id = "garbage collection type")
    public String garbage_collection_type;

    @GCHH(id = "genpauseless phase encoding")
    public String phase_bits_encoding;

    @GCHH(id = "new generation", units = GCLogUnits.MEGABYTES)
    public int new_gen_virtual_use_limit;

    @GCHH(id = "old/perm generations", units = GCLogUnits.MEGABYTES)
    public int old_and_perm_gen_virtual_use_limit;

    /**
     * Primitive boolean, so a missing key cannot be told apart from an explicit false.
     */
    @GCHH(id = "allow best effort elasticity")
    public boolean allow_best_effort_elasticity;

    @GCHH(id = "process zing best effort maximum", units = GCLogUnits.MEGABYTES)
    public int process_zing_memory_max_best_effort_mb;

    @GCHH(id = "jvm arguments")
    public String jvm_arguments;

    @GCHH(id = "jvm flags")
    public String jvm_flags;

    @GCHH(id = "java command")
    public String jvm_command;

    @GCHH(id = "use zst")
    public Boolean use_zmm;

    /**
     * No annotation, so only the millisecond start-time line sets this, as a millisecond-based
     * Timestamp.
     */
    public Timestamp jvm_start_time;

    /**
     * Guessed from the millisecond and textual start times; while it is null the parser keeps
     * looking for start-time lines.
     */
    public TimeZone timeZone;
}
