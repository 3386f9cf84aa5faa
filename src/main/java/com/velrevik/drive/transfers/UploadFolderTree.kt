package com.velrevik.drive.transfers

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import com.velrevik.drive.data.DriveSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Re-creates the picked folder [treeUri] with its sub-folders under [parentId] on the server and
 * enqueues each folder's files into its server copy.
 */
suspend fun uploadFolderTree(context: Context, treeUri: Uri, parentId: Long?): Unit = withContext(Dispatchers.IO) {
    val rootId = DocumentsContract.getTreeDocumentId(treeUri)
    val rootName = context.contentResolver.query(
        DocumentsContract.buildDocumentUriUsingTree(treeUri, rootId),
        arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null,
    )?.use { if (it.moveToFirst()) it.getString(0) else null } ?: rootId.substringAfterLast('/')
    uploadFolder(context, treeUri, rootId, rootName, parentId)
}

private suspend fun uploadFolder(context: Context, tree: Uri, docId: String, name: String, parentId: Long?) {
    val folder = DriveSession.api.createFolder(name, parentId)
    val files = ArrayList<Uri>()
    val folders = ArrayList<Pair<String, String>>()
    context.contentResolver.query(
        DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId),
        arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
        ),
        null, null, null,
    )?.use { c ->
        while (c.moveToNext()) {
            if (c.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR) folders += c.getString(0) to c.getString(1)
            else files += DocumentsContract.buildDocumentUriUsingTree(tree, c.getString(0))
        }
    }
    if (files.isNotEmpty()) UploadService.enqueue(context, files, folder.id)
    folders.forEach { (id, childName) -> uploadFolder(context, tree, id, childName, folder.id) }
}
