/*
 * Stores named binary blobs as files in one directory through AndroidX AtomicFile. A write goes
 * either fully in or not at all, leaving the previous content in place when it fails. Names are
 * sanitized into plain file names first. Every operation reports failure as false or null instead
 * of throwing.
 */
package com.example.data

import androidx.core.util.AtomicFile
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class AndroidAtomicFileStore(private val directory: File) : AtomicBinaryFileStore {

    override fun exists(name: String): Boolean {
        val file = resolveFile(name)
        // The .bak sibling is counted as well, matching the backup name AtomicFile uses, so a
        // leftover backup still counts as stored data.
        val backupFile = File(file.path + ".bak")
        return file.exists() || backupFile.exists()
    }

    override fun writeAtomically(name: String, encryptedBytes: ByteArray): Boolean {
        val targetFile = resolveFile(name)
        if (!directory.exists()) {
            val mkdirsSuccess = directory.mkdirs()
            // mkdirs returns false if another caller created the directory in the meantime, so
            // exists() is checked again before giving up.
            if (!mkdirsSuccess && !directory.exists()) {
                return false
            }
        }

        val atomicFile = AtomicFile(targetFile)
        var fos: FileOutputStream? = null
        return try {
            fos = atomicFile.startWrite()
            fos.write(encryptedBytes)
            fos.flush()
            atomicFile.finishWrite(fos)
            true
        } catch (e: Throwable) {
            // A null fos means startWrite itself threw, so there is nothing to roll back.
            // Otherwise failWrite discards the partial write. Errors from that cleanup are
            // swallowed so the result stays false.
            if (fos != null) {
                try {
                    atomicFile.failWrite(fos)
                } catch (ignored: Throwable) {
                }
            }
            false
        }
    }

    override fun readAll(name: String): ByteArray? {
        val file = resolveFile(name)
        val atomicFile = AtomicFile(file)
        return try {
            atomicFile.readFully()
        } catch (e: IOException) {
            // Missing or unreadable file
            null
        } catch (e: Throwable) {
            null
        }
    }

    override fun delete(name: String): Boolean {
        val file = resolveFile(name)
        val backupFile = File(file.path + ".bak")
        return try {
            val atomicFile = AtomicFile(file)
            atomicFile.delete()
            // Success is judged by checking that both the base file and its .bak are really gone
            // afterwards.
            !file.exists() && !backupFile.exists()
        } catch (e: Throwable) {
            false
        }
    }

    private fun resolveFile(name: String): File {
        // Sanitize file name: every character outside [a-zA-Z0-9._-] becomes '_'
        val sanitizedName = name.replace(Regex("[^a-zA-Z0-9._-]"), "_")
        // For example, "clip board/v1" becomes "clip_board_v1", with no separator left.
        return File(directory, sanitizedName)
    }
}
