package com.taldarix.nightfront.ui

import java.io.File
import javax.swing.JFileChooser

/** Native folder chooser starting in [initial]; calls [onChosen] only when a folder was chosen. */
fun chooseFolder(title: String, initial: File?, onChosen: (File) -> Unit) =
    choose(title, initial, JFileChooser.DIRECTORIES_ONLY, onChosen)

/** Native file chooser starting in [initial] (a folder, or a file whose folder is used); calls [onChosen] only when a file was chosen. */
fun chooseFile(title: String, initial: File?, onChosen: (File) -> Unit) =
    choose(title, initial, JFileChooser.FILES_ONLY, onChosen)

private fun choose(title: String, initial: File?, mode: Int, onChosen: (File) -> Unit) {
    val chooser = JFileChooser(initial?.let { if (it.isDirectory) it else it.parentFile })
    chooser.dialogTitle = title
    chooser.fileSelectionMode = mode
    if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) chooser.selectedFile?.let(onChosen)
}
