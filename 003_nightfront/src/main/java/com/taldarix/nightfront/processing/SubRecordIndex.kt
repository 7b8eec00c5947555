package com.taldarix.nightfront.processing

/** How the sub-records batch groups its subs: the analysis blocks whose filters their seconds are summed by. */
object ProcessingConfig {
    data class Group(val entries: List<Processing.ProcessingBatch.Entry>)
}

/** Pairs a project with its rig's processing index for the sub-records batch. */
object SubRecordIndex {
    /** The project's key in the batch, named as its rig's index names it. */
    fun pairFor(entry: ProjectEntry, index: ProcessingIndex): Processing.ProjectKey =
        Processing.ProjectKey(entry.rigFolderName, index.projectNames[entry.id] ?: entry.name, entry.folder)
}
