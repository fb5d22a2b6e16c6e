/*
 * Builds an 8-bit counter module whose signals are marked with prx_utils calls, then writes its
 * Verilog, a prx.yaml listing and a prx_config.h header into one directory. Main elaborates the
 * module first, so the writers called afterwards output the entries those calls recorded.
 */
package prx_example

import java.io.{File, PrintWriter}
import chisel3._
import chisel3.util.Enum
import chisel3.stage.ChiselStage
import prx_utils._

// A small counter that uses every call of prx_utils.
class Example extends Module {
  val io = IO(new Bundle {
    val start = Input(Bool())
    val a = Input(UInt(8.W))
    val b = Input(UInt(8.W))
    val out = Output(UInt(8.W))
  })
  val idle :: busy :: Nil = Enum(2)
  val state = RegInit(idle)
  val count = RegInit(0.U(8.W))
  // A start pulse wins over the count check, so holding start keeps the state busy even when count
  // reaches 7.
  when(io.start) { state := busy }.elsewhen(count === 7.U) { state := idle }
  when(state === busy) { count := count + 1.U }.otherwise { count := 0.U }

  val sum = PrxHarden("prx_sum", io.a + io.b)
  io.out := sum + count

  PrxProbe("start", io.start, ("count", count),
    ("ops", PrxTraceRecord(("a", io.a), ("b", io.b))), ("pair", PrxTraceArray(List(io.a, io.b))))
  PrxTrace("done", Seq((count === 7.U, PrxTraceRecord(("sum", sum))), (io.start, PrxTraceRecord(("a", io.a)))))
  PrxEvent(io.start, "started")
  PrxEvent.Fsm(state, "ctrl", List(("idle", idle), ("busy", busy)))
  PrxConfigHeader(8, "PRX_COUNT_LIMIT")
}

object Main {
  def main(args: Array[String]): Unit = {
    // The first argument, if given, picks the output directory for all three files.
    val dir = args.headOption.getOrElse("target/example")
    (new ChiselStage).emitVerilog(new Example, Array("--target-dir", dir))
    val yaml = new PrintWriter(new File(dir, "prx.yaml"))
    PrxProbe.write_yaml(yaml)
    PrxEvent.write_yaml(yaml)
    PrxTrace.write_yaml(yaml)
    yaml.close()
    val header = new PrintWriter(new File(dir, "prx_config.h"))
    PrxConfigHeader.write(header, "#")
    header.close()
  }
}
