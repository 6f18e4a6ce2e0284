/*
 * Declares the "Java Heap Use" graphs, category position 30, with every series read from GCRecord
 * fields. The class body is empty, so the annotation carries all the content. Series are split by
 * collection kind using a named filter, "isNew" or "isOld", instead of a filter_field/filter_value
 * pair. As a result the same field, such as used_after_gc or new_gen_used, is plotted as two
 * series, one for each kind.
 */
package gcla.impl.heap;

import gcla.graphs.GraphDescription;
import gcla.graphs.GraphSeries;
import gcla.graphs.GraphsDefinitionProvider;
import gcla.graphs.GraphsDescription;

import gclog.model.api.GCLogUnits;
import gclog.model.record.GCRecord;

/**
 * Each graph sets its own position, from 10 to 60 in steps of 10. The Distribution graph has no
 * filter, so every GCRecord feeds its five series. Fragmentation is plotted only for the matching
 * collection kind: "isNew" in the New Gen graph and "isOld" in the Old Gen graph. Perm Gen has no
 * fragmentation series. Only the Distribution, fragmentation and virtual-use series set inUnits to
 * MEGABYTES; the rest leave it unset.
 */
@GraphsDescription(
		category = "Java Heap Use",
		position = 30,
		value={
			@GraphDescription(
					title="New & Old GC - AfterCollection/Peak/Max",
					series={@GraphSeries(source=GCRecord.class,filter="isNew",label="New GC After Collection",field="used_after_gc",color="#92AB61"),
							@GraphSeries(source=GCRecord.class,filter="isNew",label="New GC Peak",field="peak",color="#AC3E39"),
							@GraphSeries(source=GCRecord.class,filter="isNew",label="New GC Max",field="java_heap_Xmx_value_mb",color="#3774A6"),
							@GraphSeries(source=GCRecord.class,filter="isOld",label="Old GC After Collection",field="used_after_gc",color="#DF833E"),
							@GraphSeries(source=GCRecord.class,filter="isOld",label="Old GC Peak",field="peak",color="#47A7B9"),
							@GraphSeries(source=GCRecord.class,filter="isOld",label="Old GC Max",field="java_heap_Xmx_value_mb",color="#826B9A")},
					ylabel="Megabytes",position=10
			),
			@GraphDescription(
					title="Distribution",
					series={@GraphSeries(source=GCRecord.class,field="new_gen_used",label="New Gen Objects",inUnits=GCLogUnits.MEGABYTES,color="#3774A6"),
							@GraphSeries(source=GCRecord.class,field="old_gen_used",label="Old Gen Objects",inUnits=GCLogUnits.MEGABYTES,color="#AC3E39"),
							@GraphSeries(source=GCRecord.class,field="perm_gen_used",label="Perm Gen Objects",inUnits=GCLogUnits.MEGABYTES,color="#7FFF00"),
							@GraphSeries(source=GCRecord.class,field="internal_used",label="Non-Object Data",inUnits=GCLogUnits.MEGABYTES,color="#47A7B9"),
							@GraphSeries(source=GCRecord.class,field="java_system_max",label="Java System Data",inUnits=GCLogUnits.MEGABYTES,color="#826B9A")},
					ylabel="Megabytes",position=20
			),                                      
			@GraphDescription(
					title="New Gen",
					series={@GraphSeries(source=GCRecord.class,field="new_gen_used",label="New GC - Heap Use New Gen",filter="isNew",color="#47A7B9"),
							@GraphSeries(source=GCRecord.class,field="new_gen_used",label="Old GC - Heap Use New Gen",filter="isOld",color="#AC3E39"),
							@GraphSeries(source=GCRecord.class,field="gen_frag",label="New GC Fragmentation",filter="isNew",inUnits=GCLogUnits.MEGABYTES,color="#D9A09F")},
					ylabel="Megabytes",position=30
			),
			@GraphDescription(
					title="Old Gen",
					series={@GraphSeries(source=GCRecord.class,field="old_gen_used",label="New GC - Heap Use Old Gen",filter="isNew",color="#47A7B9"),
							@GraphSeries(source=GCRecord.class,field="old_gen_used",label="Old GC - Heap Use Old Gen",filter="isOld",color="#AC3E39"),
							@GraphSeries(source=GCRecord.class,field="gen_frag",label="Old GC Fragmentation",filter="isOld",inUnits=GCLogUnits.MEGABYTES,color="#D9A09F")},
					ylabel="Megabytes",position=40
			),
			@GraphDescription(
					title="Perm Gen",
					series={@GraphSeries(source=GCRecord.class,field="perm_gen_used",label="New GC - Heap Use Perm Gen",filter="isNew",color="#47A7B9"),
							@GraphSeries(source=GCRecord.class,field="perm_gen_used",label="Old GC - Heap Use Perm Gen",filter="isOld",color="#AC3E39")},
					ylabel="Megabytes",position=50
			),
			@GraphDescription(
					title="Virtual Use Peak/Max",
					series={
							@GraphSeries(source=GCRecord.class,field="new_gen_virtual_use_limit_mb", label="New Gen Max",inUnits=GCLogUnits.MEGABYTES,color="#3774A6"),
							@GraphSeries(source=GCRecord.class,field="dummy", label="New Gen Peak",inUnits=GCLogUnits.MEGABYTES,color="#000000"),
							@GraphSeries(source=GCRecord.class,field="old_and_perm_gen_virtual_use_limit_mb", label="Old/Perm Gens Max",inUnits=GCLogUnits.MEGABYTES,color="#AC3E39"),
							@GraphSeries(source=GCRecord.class,field="dummy", label="Old/Perm Gens Peak",inUnits=GCLogUnits.MEGABYTES,color="#000000")
							},
				ylabel="Megabytes",position=60
	        	)
        }
)
public class HeapUsageGraphsDescription extends GraphsDefinitionProvider {}
