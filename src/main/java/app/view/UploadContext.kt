package app.view

import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.CoroutineContext

/**
 * Where an uploader runs its storage work: the scope and the context to launch it in.
 */
class UploadContext(val scope: CoroutineScope, val context: CoroutineContext)
