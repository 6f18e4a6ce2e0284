/*
 * Declares, purely as annotation data, the graphs for heap-management statistics taken from three
 * record types: physical-memory stats, single-space virtual-memory stats and multi-space
 * virtual-memory stats. The class adds no members to GraphsDefinitionProvider, so every graph,
 * series, unit and color is held in the annotation on the class. Each graph pairs a title and a
 * y-axis label with series, and each series names a source record class and one of its fields.
 * Fields and filter values are given only as strings, so the compiler does not check them against
 * the record classes, and a renamed field has to be matched here by hand.
 */
package gcla.impl.heap;

import gcla.graphs.GraphDescription;
import gcla.graphs.GraphSeries;
import gcla.graphs.GraphsDefinitionProvider;
import gcla.graphs.GraphsDescription;

import gclog.model.api.GCLogUnits;
import gclog.model.record.HeapManagementPStatsRecord;
import gclog.model.record.HeapManagementVStatsMultiSpaceRecord;
import gclog.model.record.HeapManagementVStatsRecord;

/**
 * The graphs come in four groups: two from HeapManagementPStatsRecord, then four from
 * HeapManagementVStatsRecord, then four from HeapManagementVStatsMultiSpaceRecord split by
 * filter_field "gen" into "New" and "Old" series, and then four more from the same record with
 * filter_value "All". Titles repeat across the last three groups; "VMEM Caching Sizes", for
 * example, appears three times, so a graph is told apart by its source and filter rather than by
 * its title. Size series set inUnits to MEGABYTES to match the "Megabytes" axis, while count
 * series leave inUnits unset.
 */
@GraphsDescription(
		category="Non ZST Heap Management",
    position=55,
		value = {
		@GraphDescription(
				title = "PMEM Mapping Sizes", ylabel="Megabytes", 
				series = {
						@GraphSeries(label="Total Mapped", source=HeapManagementPStatsRecord.class, field="mapped", inUnits=GCLogUnits.MEGABYTES, color="#92AB61"),
						@GraphSeries(label="Total Unmapped", source=HeapManagementPStatsRecord.class, field="unmapped", inUnits=GCLogUnits.MEGABYTES, color="#AC3E39")
				}
		),
		@GraphDescription(
				title = "PMEM Mapping Stats", ylabel="Count", 
				series = {
						@GraphSeries(label="Mapping Calls", source=HeapManagementPStatsRecord.class, field="maps", color="#92AB61")
				}
		),
		@GraphDescription(
				title = "VMEM Caching Sizes", ylabel="Megabytes", 
				series = {
						@GraphSeries(label="Cached", source=HeapManagementVStatsRecord.class, field="cached", inUnits=GCLogUnits.MEGABYTES, color="#47A7B9"),
						@GraphSeries(label="Cached Min", source=HeapManagementVStatsRecord.class, field="cachedMin", inUnits=GCLogUnits.MEGABYTES, color="#3774A6"),
						@GraphSeries(label="Cached Max", source=HeapManagementVStatsRecord.class, field="cachedMax", inUnits=GCLogUnits.MEGABYTES, color="#AC3E39")
				}
		),
		@GraphDescription(
				title = "VMEM Cache Stats", ylabel="Count", 
				series = {
						@GraphSeries(label="Cache Hits", source=HeapManagementVStatsRecord.class, field="cache_hits", color="#47A7B9"),
						@GraphSeries(label="Cache Misses", source=HeapManagementVStatsRecord.class, field="cache_misses", color="#3774A6"),
						@GraphSeries(label="Partial Cache Flushes", source=HeapManagementVStatsRecord.class, field="cache_part_flushes", color="#AC3E39"),
						@GraphSeries(label="Complete Cache Flushes", source=HeapManagementVStatsRecord.class, field="cache_full_flushes", color="#92AB61")
				}
		),
		@GraphDescription(
				title = "VMEM Mapping Sizes", ylabel="Megabytes", 
				series = {
						@GraphSeries(label="Watermark", source=HeapManagementVStatsRecord.class, field="watermark", inUnits=GCLogUnits.MEGABYTES, color="#AC3E39")
				}
		),
		@GraphDescription(
				title = "VMEM Mapping Stats", ylabel="Count", 
				series = {
						@GraphSeries(label="Mapping Calls", source=HeapManagementVStatsRecord.class, field="maps", color="#47A7B9"),
						@GraphSeries(label="Map Stomp Count", source=HeapManagementVStatsRecord.class, field="map_stomps", color="#3774A6"),
						@GraphSeries(label="Map Reuse Count", source=HeapManagementVStatsRecord.class, field="map_reuses", color="#AC3E39"),
				}
		),
		@GraphDescription(
				title = "VMEM Caching Sizes", ylabel="Megabytes", 
				series = {
						@GraphSeries(label="New Gen Cached", source=HeapManagementVStatsMultiSpaceRecord.class, field="cached", inUnits=GCLogUnits.MEGABYTES, color="#47A7B9", filter_field="gen", filter_value="New"),
						@GraphSeries(label="New Gen Cached Min", source=HeapManagementVStatsMultiSpaceRecord.class, field="cachedMin", inUnits=GCLogUnits.MEGABYTES, color="#3774A6", filter_field="gen", filter_value="New"),
						@GraphSeries(label="New Gen Cached Max", source=HeapManagementVStatsMultiSpaceRecord.class, field="cachedMax", inUnits=GCLogUnits.MEGABYTES, color="#AC3E39", filter_field="gen", filter_value="New"),
						@GraphSeries(label="Old Gen Cached", source=HeapManagementVStatsMultiSpaceRecord.class, field="cached", inUnits=GCLogUnits.MEGABYTES, color="#28DC8E", filter_field="gen", filter_value="Old"),
						@GraphSeries(label="Old Gen Cached Min", source=HeapManagementVStatsMultiSpaceRecord.class, field="cachedMin", inUnits=GCLogUnits.MEGABYTES, color="#DF833E", filter_field="gen", filter_value="Old"),
						@GraphSeries(label="Old Gen Cached Max", source=HeapManagementVStatsMultiSpaceRecord.class, field="cachedMax", inUnits=GCLogUnits.MEGABYTES, color="#9EB6D2", filter_field="gen", filter_value="Old")
				}
		),
		@GraphDescription(
				title = "VMEM Cache Stats", ylabel="Count", 
				series = {
						@GraphSeries(label="New Gen Cache Hits", source=HeapManagementVStatsMultiSpaceRecord.class, field="cache_hits", color="#47A7B9", filter_field="gen", filter_value="New"),
						@GraphSeries(label="New Gen Cache Misses", source=HeapManagementVStatsMultiSpaceRecord.class, field="cache_misses", color="#3774A6", filter_field="gen", filter_value="New"),
						@GraphSeries(label="New Gen Partial Cache Flushes", source=HeapManagementVStatsMultiSpaceRecord.class, field="cache_part_flushes", color="#AC3E39", filter_field="gen", filter_value="New"),
						@GraphSeries(label="New Gen Complete Cache Flushes", source=HeapManagementVStatsMultiSpaceRecord.class, field="cache_full_flushes", color="#92AB61", filter_field="gen", filter_value="New"),
						@GraphSeries(label="Old Gen Cache Hits", source=HeapManagementVStatsMultiSpaceRecord.class, field="cache_hits", color="#28DC8E", filter_field="gen", filter_value="Old"),
						@GraphSeries(label="Old Gen Cache Misses", source=HeapManagementVStatsMultiSpaceRecord.class, field="cache_misses", color="#DF833E", filter_field="gen", filter_value="Old"),
						@GraphSeries(label="Old Gen Partial Cache Flushes", source=HeapManagementVStatsMultiSpaceRecord.class, field="cache_part_flushes", color="#9EB6D2", filter_field="gen", filter_value="Old"),
						@GraphSeries(label="Old Gen Complete Cache Flushes", source=HeapManagementVStatsMultiSpaceRecord.class, field="cache_full_flushes", color="#D9A09F", filter_field="gen", filter_value="Old")
				}
		),
		@GraphDescription(
				title = "VMEM Mapping Sizes", ylabel="Megabytes", 
				series = {
						@GraphSeries(label="New Gen Watermark", source=HeapManagementVStatsMultiSpaceRecord.class, field="watermark", inUnits=GCLogUnits.MEGABYTES, color="#AC3E39", filter_field="gen", filter_value="New"),
						@GraphSeries(label="Old Gen Watermark", source=HeapManagementVStatsMultiSpaceRecord.class, field="watermark", inUnits=GCLogUnits.MEGABYTES, color="#826B9A", filter_field="gen", filter_value="Old")
				}
		),
		@GraphDescription(
				title = "VMEM Mapping Stats", ylabel="Count", 
				series = {
						@GraphSeries(label="New Gen Mapping Calls", source=HeapManagementVStatsMultiSpaceRecord.class, field="maps", color="#47A7B9", filter_field="gen", filter_value="New"),
						@GraphSeries(label="New Gen Map Stomp Count", source=HeapManagementVStatsMultiSpaceRecord.class, field="map_stomps", color="#3774A6", filter_field="gen", filter_value="New"),
						@GraphSeries(label="New Gen Map Reuse Count", source=HeapManagementVStatsMultiSpaceRecord.class, field="map_reuses", color="#AC3E39", filter_field="gen", filter_value="New"),
						@GraphSeries(label="New Gen Map Miss Count", source=HeapManagementVStatsMultiSpaceRecord.class, field="map_misses", color="#92AB61", filter_field="gen", filter_value="New"),
						@GraphSeries(label="Old Gen Mapping Calls", source=HeapManagementVStatsMultiSpaceRecord.class, field="maps", color="#28DC8E", filter_field="gen", filter_value="Old"),
						@GraphSeries(label="Old Gen Map Stomp Count", source=HeapManagementVStatsMultiSpaceRecord.class, field="map_stomps", color="#DF833E", filter_field="gen", filter_value="Old"),
						@GraphSeries(label="Old Gen Map Reuse Count", source=HeapManagementVStatsMultiSpaceRecord.class, field="map_reuses", color="#9EB6D2", filter_field="gen", filter_value="Old"),
						@GraphSeries(label="Old Gen Map Miss Count", source=HeapManagementVStatsMultiSpaceRecord.class, field="map_misses", color="#D9A09F", filter_field="gen", filter_value="Old")
				}
		),
		@GraphDescription(
				title = "VMEM Caching Sizes", ylabel="Megabytes", 
				series = {
						@GraphSeries(label="Cached", source=HeapManagementVStatsMultiSpaceRecord.class, field="cached", inUnits=GCLogUnits.MEGABYTES, color="#47A7B9" , filter_field="gen", filter_value="All"),
						@GraphSeries(label="Cached Min", source=HeapManagementVStatsMultiSpaceRecord.class, field="cachedMin", inUnits=GCLogUnits.MEGABYTES, color="#3774A6" , filter_field="gen", filter_value="All"),
						@GraphSeries(label="Cached Max", source=HeapManagementVStatsMultiSpaceRecord.class, field="cachedMax", inUnits=GCLogUnits.MEGABYTES, color="#AC3E39" , filter_field="gen", filter_value="All")
				}
		),
		@GraphDescription(
				title = "VMEM Cache Stats", ylabel="Count", 
				series = {
						@GraphSeries(label="Cache Hits", source=HeapManagementVStatsMultiSpaceRecord.class, field="cache_hits", color="#47A7B9" , filter_field="gen", filter_value="All"),
						@GraphSeries(label="Cache Misses", source=HeapManagementVStatsMultiSpaceRecord.class, field="cache_misses", color="#3774A6" , filter_field="gen", filter_value="All"),
						@GraphSeries(label="Partial Cache Flushes", source=HeapManagementVStatsMultiSpaceRecord.class, field="cache_part_flushes", color="#AC3E39" , filter_field="gen", filter_value="All"),
						@GraphSeries(label="Complete Cache Flushes", source=HeapManagementVStatsMultiSpaceRecord.class, field="cache_full_flushes", color="#92AB61" , filter_field="gen", filter_value="All")
				}
		),
		@GraphDescription(
				title = "VMEM Mapping Sizes", ylabel="Megabytes", 
				series = {
						@GraphSeries(label="Watermark", source=HeapManagementVStatsMultiSpaceRecord.class, field="watermark", inUnits=GCLogUnits.MEGABYTES, color="#AC3E39" , filter_field="gen", filter_value="All")
				}
		),
		@GraphDescription(
				title = "VMEM Mapping Stats", ylabel="Count", 
				series = {
						@GraphSeries(label="Mapping Calls", source=HeapManagementVStatsMultiSpaceRecord.class, field="maps", color="#47A7B9" , filter_field="gen", filter_value="All"),
						@GraphSeries(label="Map Stomp Count", source=HeapManagementVStatsMultiSpaceRecord.class, field="map_stomps", color="#3774A6" , filter_field="gen", filter_value="All"),
						@GraphSeries(label="Map Reuse Count", source=HeapManagementVStatsMultiSpaceRecord.class, field="map_reuses", color="#AC3E39" , filter_field="gen", filter_value="All"),
						@GraphSeries(label="Map Miss Count", source=HeapManagementVStatsMultiSpaceRecord.class, field="map_misses", color="#92AB61" , filter_field="gen", filter_value="All")
				}
		)
})
public class HeapManagementGraphsDescription extends GraphsDefinitionProvider {}
