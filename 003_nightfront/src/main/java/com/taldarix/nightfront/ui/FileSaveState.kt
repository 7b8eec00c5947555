package com.taldarix.nightfront.ui

/** Whether an editor tab holds changes not yet saved to its file. */
enum class FileSaveState { Yes, No }
