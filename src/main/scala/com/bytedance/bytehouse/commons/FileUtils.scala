package com.bytedance.bytehouse.commons

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import scala.util.Try

object FileUtils {

  /**
   * Names a file without touching it: reading a missing file fails, and writing creates it.
   */
  def open(path: String): Try[RichFile] = Try(new RichFile(new File(path)))

  final class RichFile(val file: File) {

    def readText(): Try[String] = Try(new String(Files.readAllBytes(file.toPath), StandardCharsets.UTF_8))

    /**
     * Writes the bytes, creating the missing parent directories and replacing what was there.
     */
    def write(bytes: Array[Byte]): File = {
      Option(file.getAbsoluteFile.getParentFile).foreach(_.mkdirs())
      Files.write(file.toPath, bytes)
      file
    }
  }
}
