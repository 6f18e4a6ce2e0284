// Lists the graphs of graphs.js by category: the PNG of each graph, or a note when it has no data.
function showGraphs() {
    var container = document.getElementById("graphs");
    var category = null;
    graphs.graphs.forEach(function (graph) {
        if (graph.category !== category) {
            category = graph.category;
            var heading = document.createElement("h3");
            heading.textContent = category;
            container.appendChild(heading);
        }
        var div = document.createElement("div");
        div.className = "graph";
        var title = document.createElement("h4");
        title.textContent = graph.title;
        div.appendChild(title);
        if (graph.fname === "nodata") {
            var note = document.createElement("p");
            note.className = "nodata";
            note.textContent = "No data for this graph in the log.";
            div.appendChild(note);
        } else {
            var img = document.createElement("img");
            img.src = "png-files/" + graph.fname;
            img.alt = graph.title;
            div.appendChild(img);
        }
        container.appendChild(div);
    });
}
