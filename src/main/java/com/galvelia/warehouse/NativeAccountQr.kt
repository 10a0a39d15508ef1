/*
 * Encodes an otpauth TOTP URI as a QR symbol and paints it. accountQr checks the URI and picks the
 * first version in accountQrVersions that fits it. qrCodewords turns the bytes into padded data
 * blocks plus interleaved Reed-Solomon parity, built with qrGenerator, qrRemainder and qrMultiply.
 * qrMatrix lays out one masked grid, and qrPenalty picks the best of eight. AccountSetupQr
 * remembers that grid per URI and draws it, or shows a hint when null comes back.
 */
package com.galvelia.warehouse

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.text.Charsets

// Versions 4 to 20: alignment centres, data codewords per block and parity codewords per block.
private val accountQrVersions = listOf(
  QrVersion(4, intArrayOf(6, 26), intArrayOf(80), 20),
  QrVersion(5, intArrayOf(6, 30), intArrayOf(108), 26),
  QrVersion(6, intArrayOf(6, 34), intArrayOf(68, 68), 18),
  QrVersion(7, intArrayOf(6, 22, 38), intArrayOf(78, 78), 20),
  QrVersion(8, intArrayOf(6, 24, 42), intArrayOf(97, 97), 24),
  QrVersion(9, intArrayOf(6, 26, 46), intArrayOf(116, 116), 30),
  QrVersion(10, intArrayOf(6, 28, 50), intArrayOf(68, 68, 69, 69), 18),
  QrVersion(11, intArrayOf(6, 30, 54), IntArray(4) { 81 }, 20),
  QrVersion(12, intArrayOf(6, 32, 58), intArrayOf(92, 92, 93, 93), 24),
  QrVersion(13, intArrayOf(6, 34, 62), IntArray(4) { 107 }, 26),
  QrVersion(14, intArrayOf(6, 26, 46, 66), intArrayOf(115, 115, 115, 116), 30),
  QrVersion(15, intArrayOf(6, 26, 48, 70), IntArray(6) { if (it < 5) 87 else 88 }, 22),
  QrVersion(16, intArrayOf(6, 26, 50, 74), IntArray(6) { if (it < 5) 98 else 99 }, 24),
  QrVersion(17, intArrayOf(6, 30, 54, 78), IntArray(6) { if (it == 0) 107 else 108 }, 28),
  QrVersion(18, intArrayOf(6, 30, 56, 82), IntArray(6) { if (it < 5) 120 else 121 }, 30),
  QrVersion(19, intArrayOf(6, 30, 58, 86), IntArray(7) { if (it < 3) 113 else 114 }, 28),
  QrVersion(20, intArrayOf(6, 34, 62, 90), IntArray(8) { if (it < 3) 107 else 108 }, 28),
)

@Composable
fun AccountSetupQr(uri: String) {
  // Encoding reruns only when uri changes, not on every recomposition.
  val matrix = remember(uri) { accountQr(uri) }
  if (matrix == null) {
    AccountHint("二维码无法生成，请取消后重新开始绑定。")
    return
  }
  Canvas(Modifier.size(226.dp).semantics { contentDescription = "验证器绑定二维码" }) {
    drawRect(Color.White)
    // Cells are whole pixels, and eight extra cells leave a four-cell quiet zone on each side: a
    // 226-pixel canvas and a 33-module grid give 226 / 41 = 5.
    val cell = (minOf(size.width, size.height).toInt() / (matrix.size + 8)).toFloat()
    if (cell < 1f) return@Canvas
    // Truncating keeps cell edges on pixel boundaries: (226 - 165) / 2 = 30.5 starts drawing at
    // 30.
    val x0 = ((size.width - matrix.size * cell) / 2f).toInt().toFloat()
    val y0 = ((size.height - matrix.size * cell) / 2f).toInt().toFloat()
    for (y in matrix.indices) {
      val row = matrix[y]
      for (x in row.indices) if (row[x]) drawRect(
        Color.Black,
        Offset(x0 + x * cell, y0 + y * cell),
        Size(cell, cell)
      )
    }
  }
}

fun accountQr(uri: String): Array<BooleanArray>? {
  // Non-TOTP URIs and those over 900 characters give null, which becomes the hint.
  if (!uri.startsWith("otpauth://totp/") || uri.length > 900) return null
  // Only printable ASCII is encoded, in byte mode.
  if (!uri.all { it.code in 32..126 }) return null
  val bytes = uri.toByteArray(Charsets.US_ASCII)
  // A version fits when the length fits countBits and the indicator, length and bytes fit the data
  // codewords; 60 bytes with countBits 8 need 4 + 8 + 480 = 492 bits.
  val version = accountQrVersions.firstOrNull {
    bytes.size < 1 shl it.countBits && 4 + it.countBits + bytes.size * 8 <= it.capacity * 8
  } ?: return null
  val codewords = qrCodewords(bytes, version)
  // All eight masks are laid out, and minBy keeps the lowest penalty, taking the earlier mask on a
  // tie.
  return (0..7).map { qrMatrix(codewords, version, it) }.minBy(::qrPenalty)
}

private fun qrCodewords(input: ByteArray, version: QrVersion): IntArray {
  val data = IntArray(version.capacity)
  var bit = 0
  // Writes the low count bits of value, most significant first, filling each byte from its top
  // bit; bit is shared by all writes.
  fun put(value: Int, count: Int) {
    for (i in count - 1 downTo 0) {
      val n = value ushr i and 1
      data[bit / 8] = data[bit / 8] or (n shl 7 - bit % 8)
      bit++
    }
  }
  put(0x4, 4)
  put(input.size, version.countBits)
  for (b in input) put(b.toInt() and 0xff, 8)
  // The terminator is up to four zero bits, fewer when nearly full; then zeros reach a byte
  // boundary, so 492 bits become 496, already aligned.
  put(0, minOf(4, data.size * 8 - bit))
  put(0, (8 - bit % 8) % 8)
  var pad = 0xec
  while (bit < data.size * 8) {
    put(pad, 8)
    pad = if (pad == 0xec) 0x11 else 0xec
  }

  var cursor = 0
  val result = ArrayList<Int>(version.capacity + version.parity * version.blocks.sum())
  val sources = version.blocks.map { size -> data.copyOfRange(cursor, cursor + size).also { cursor += size } }
  val generator = qrGenerator(version.parity)
  val parts = sources.map { qrRemainder(it, generator) }
  // Codeword i is taken from every block in turn; in version 12 the last column comes only from
  // the two 93-codeword blocks.
  for (i in 0 until version.blocks.max()) sources.forEach {
    if (i < it.size) result.add(it[i])
  }
  for (i in 0 until version.parity) parts.forEach { result.add(it[i]) }
  return result.toIntArray()
}

/**
 * GF(256) multiply by shift-and-add over b's bits, reducing x by 0x11d whenever it reaches 256 so
 * results stay one byte.
 */
private fun qrMultiply(a: Int, b: Int): Int {
  var x = a
  var result = 0
  for (i in 0 until 8) {
    if (b ushr i and 1 == 1) result = result xor x
    x = x shl 1
    if (x >= 256) x = x xor 0x11d
  }
  return result
}

/**
 * Multiplies (x + root) for roots 1, 2, 4 and on, highest coefficient first, so the leading entry
 * stays 1 and degree + 1 entries result.
 */
private fun qrGenerator(degree: Int): IntArray {
  var result = intArrayOf(1)
  var root = 1
  repeat(degree) {
    val next = IntArray(result.size + 1)
    var i = 0
    for (c in result) {
      next[i] = next[i] xor c
      next[i + 1] = next[i + 1] xor qrMultiply(c, root)
      i++
    }
    result = next
    root = qrMultiply(root, 2)
  }
  return result
}

/**
 * Polynomial long division: with generator[0] equal to 1 each step clears rest[i], leaving the
 * parity in the last generator.size - 1 entries.
 */
private fun qrRemainder(data: IntArray, generator: IntArray): IntArray {
  val rest = data.copyOf(data.size + generator.size - 1)
  for (i in data.indices) {
    val lead = rest[i]
    for (j in generator.indices) rest[i + j] = rest[i + j] xor qrMultiply(generator[j], lead)
  }
  return rest.copyOfRange(data.size, rest.size)
}

/**
 * Divides the shifted value by generator bit by bit down to bit shift and appends the remainder; a
 * zero value gives top -1, so the loop is skipped.
 */
private fun qrBch(value: Int, generator: Int, shift: Int): Int {
  var data = value shl shift
  var top = 31 - Integer.numberOfLeadingZeros(data)
  while (shift <= top) {
    if (data ushr top and 1 != 0) data = data xor (generator shl top - shift)
    top -= 1
  }
  return value shl shift or data
}

private fun qrMatrix(data: IntArray, version: QrVersion, mask: Int): Array<BooleanArray> {
  val size = version.number * 4 + 17
  // -1 marks a free module; data fills only those, so every function pattern must be set first.
  val grid = Array(size) { IntArray(size) { -1 } }
  fun set(x: Int, y: Int, dark: Boolean) {
    grid[y][x] = if (dark) 1 else 0
  }

  fun finder(x0: Int, y0: Int) {
    for (dy in -1..7) {
      val y = y0 + dy
      if (y !in 0 until size) continue
      for (dx in -1..7) {
        val x = x0 + dx
        if (x in 0 until size) set(x, y, dx in 0..6 && dy in 0..6 && (dx == 0 || dx == 6 || dy == 0 || dy == 6 || dx in 2..4 && dy in 2..4))
      }
    }
  }
  finder(0, 0)
  finder(0, size - 7)
  finder(size - 7, 0)

  // Centres that already sit in a finder are skipped, which drops the three corner pairs.
  for (cy in version.alignment) for (cx in version.alignment)
    if (grid[cy][cx] == -1) for (y in -2..2) for (x in -2..2)
      set(cx + x, cy + y, Math.abs(x) == 2 || Math.abs(y) == 2 || x == 0 && y == 0)

  for (i in 8..size - 9) {
    if (grid[i][6] == -1) set(6, i, i % 2 == 0)
    if (grid[6][i] == -1) set(i, 6, i % 2 == 0)
  }
  // Five format bits join a fixed level to the mask, gain ten BCH bits and are XORed with 0x5412.
  fun format(mask: Int) = qrBch(8 or mask, 0x537, 10) xor 0x5412
  val bits = format(mask)
  for (i in 0 until 15) {
    val b = bits ushr i and 1 == 1
    // Each bit goes twice: down column 8 (rows 0 to 5, 7, 8, then the last seven) and along row 8
    // (the last eight columns, then 7, then 5 to 0).
    val row = when {
      i < 6 -> i
      i < 8 -> i + 1
      else -> size - 15 + i
    }
    val col = when {
      i < 8 -> size - 1 - i
      i != 8 -> 14 - i
      else -> 7
    }
    set(8, row, b)
    set(col, 8, b)
  }
  set(8, size - 8, true)
  // Eighteen bits go in a 6×3 block above the bottom-left finder and mirrored left of the
  // top-right one.
  if (version.number >= 7) {
    val value = qrBch(version.number, 0x1f25, 12)
    for (i in 0 until 18) {
      val bit = value ushr i and 1 == 1
      val x = i / 3
      val y = size - 11 + i % 3
      set(x, y, bit)
      set(y, x, bit)
    }
  }

  // Data fills two-column strips from the right, alternating direction and skipping column 6; each
  // row takes the right column first, passing over set modules.
  var bitIndex = 0
  var upward = true
  var column = size - 1
  while (column > 0) {
    if (column == 6) column -= 1
    for (step in 0 until size) {
      val y = if (upward) size - 1 - step else step
      for (x in column downTo column - 1) {
        if (grid[y][x] == -1) {
          // Modules past the last codeword take a zero before masking.
          val source = bitIndex / 8 < data.size && data[bitIndex / 8] ushr (7 - bitIndex % 8) and 1 == 1
          val maskedBit = source xor qrMask(mask, x, y)
          set(x, y, maskedBit)
          bitIndex++
        }
      }
    }
    upward = !upward
    column -= 2
  }
  return Array(size) { y -> BooleanArray(size) { x -> grid[y][x] == 1 } }
}

// A data module is inverted where the mask's expression is zero.
private fun qrMask(mask: Int, x: Int, y: Int): Boolean = when (mask) {
  0 -> (x + y) % 2 == 0
  1 -> y % 2 == 0
  2 -> x % 3 == 0
  3 -> (x + y) % 3 == 0
  4 -> (y / 2 + x / 3) % 2 == 0
  5 -> x * y % 2 + x * y % 3 == 0
  6 -> (x * y % 2 + x * y % 3) % 2 == 0
  else -> ((x + y) % 2 + x * y % 3) % 2 == 0
}

private fun qrPenalty(grid: Array<BooleanArray>): Int {
  val n = grid.size
  var score = 0
  var dark = 0
  // In one row or column, a run of five equal modules costs 3 and each further one 1; an 11-module
  // window matching either checked pattern costs 40.
  fun line(module: (Int) -> Boolean): Int {
    var total = 0
    var run = 1
    var window = if (module(0)) 1 else 0
    for (i in 1 until n) {
      val bit = module(i)
      if (bit == module(i - 1)) {
        run++
        if (run == 5) total += 3 else if (run > 5) total++
      } else run = 1
      window = window shl 1 and 0x7ff or if (bit) 1 else 0
      if (i >= 10 && (window == 0x5d0 || window == 0x05d)) total += 40
    }
    return total
  }
  for (y in 0 until n) {
    score += line { grid[y][it] } + line { grid[it][y] }
    for (x in 0 until n) {
      if (grid[y][x]) dark++
      if (y > 0 && x > 0 && grid[y][x] == grid[y - 1][x] && grid[y][x] == grid[y][x - 1] && grid[y][x] == grid[y - 1][x - 1])
        score += 3
    }
  }
  // Adds 10 per full 5 percent that the dark share strays from half: 55 percent dark gives
  // |20·dark − 10·n²| / n² = 1, so 10.
  return score + Math.abs(dark * 20 - n * n * 10) / (n * n) * 10
}
