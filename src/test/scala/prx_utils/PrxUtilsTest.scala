package prx_utils

import java.io.{PrintWriter, StringWriter}
import chisel3._
import chisel3.stage.ChiselStage
import org.junit.Assert._
import org.junit.Test

class TinyIO extends Bundle {
  val v = Input(Bool())
  val w = Input(Bool())
  val a = Input(UInt(8.W))
  val b = Input(UInt(8.W))
  val s = Input(UInt(2.W))
  val out = Output(UInt(8.W))
}

class Tiny(body: TinyIO => Unit) extends Module {
  val io = IO(new TinyIO)
  io.out := 0.U
  body(io)
}

class PrxUtilsTest {
  def verilog(body: TinyIO => Unit): String =
    (new ChiselStage).emitVerilog(new Tiny(body), Array("--target-dir", "target/test_run"))

  def text(write: PrintWriter => Unit): String = {
    val s = new StringWriter
    val f = new PrintWriter(s)
    write(f)
    f.close()
    s.toString
  }

  def assertHas(all: String, parts: String*): Unit =
    parts.foreach(p => assertTrue(s"missing: $p", all.contains(p)))

  @Test def probe(): Unit = {
    val v = verilog(io => PrxProbe("p", io.v, ("s", io.a), ("r", PrxTraceRecord(("x", io.a), ("y", io.b))),
      ("arr", PrxTraceArray(List(io.b, PrxTraceRecord(("z", io.a)))))))
    assertHas(v, "_probe_p_trigger = io_v;", "_probe_p_s = io_a;", "_probe_p_r_x = io_a;", "_probe_p_r_y = io_b;",
      "_probe_p_arr_0 = io_b;", "_probe_p_arr_1_z = io_a;")
    assertHas(text(PrxProbe.write_yaml), """  p:
    trigger: "_probe_p_trigger"
    values:
      s: "_probe_p_s"
      r:
        x: "_probe_p_r_x"
        y: "_probe_p_r_y"
      arr:
      - _probe_p_arr_0
      - 
        z: "_probe_p_arr_1_z"
""")
  }

  @Test def trace(): Unit = {
    val v = verilog { io =>
      PrxTrace("t", Seq((io.v, PrxTraceRecord(("x", io.a))), (io.w, PrxTraceRecord(("x", io.b)))))
      PrxTrace("u", io.w, ("y", io.a))
    }
    assertHas(v, "_trace_t_0_trigger = io_v;", "_trace_t_0_x = io_a;", "_trace_t_1_trigger = io_w;",
      "_trace_t_1_x = io_b;", "_trace_u_0_trigger = io_w;", "_trace_u_0_y = io_a;")
    assertHas(text(PrxTrace.write_yaml), """  t:
    instances:
    - trigger: "_trace_t_0_trigger"
      values:
        x: "_trace_t_0_x"
    - trigger: "_trace_t_1_trigger"
      values:
        x: "_trace_t_1_x"
""")
  }

  @Test def event(): Unit = {
    val v = verilog { io =>
      PrxEvent(io.v, "e")
      PrxEvent(io.w, "e")
      PrxEvent.Fsm(io.s, "f", List(("idle", 0.U), ("run", 2.U)))
    }
    assertHas(v, "_event_e_0 = io_v;", "_event_e_1 = io_w;", "_event_f_fsm_idle_0 = io_s == 2'h0;",
      "_event_f_fsm_run_0 = io_s == 2'h2;")
    assertHas(text(PrxEvent.write_yaml), "  e: [_event_e_0, _event_e_1]\n", "  f_fsm_idle: [_event_f_fsm_idle_0]\n",
      "  f_fsm_run: [_event_f_fsm_run_0]\n")
  }

  @Test def harden(): Unit = {
    val v = verilog(io => io.out := PrxHarden("hard", io.a + io.b))
    assertHas(v, "hard = io_a + io_b;", "assign io_out = hard;")
  }

  @Test def configHeader(): Unit = {
    PrxConfigHeader(4, "WIDTH")
    PrxConfigHeader(2, "DEPTH")
    assertEquals("""/* This file automatically generated; do not edit/commit. */
#ifndef PRX_CONFIG_H
#define PRX_CONFIG_H

#define WIDTH 4
#define DEPTH 2

#endif
""", text(PrxConfigHeader.write(_, "#")))
  }

  @Test def namesMustBeCIdentifiers(): Unit = {
    val refused: Seq[() => Any] = Seq(() => PrxProbe("1p", true.B), () => PrxTrace("t-1", Seq()),
      () => PrxEvent(true.B, "e v"), () => PrxHarden("", true.B), () => PrxConfigHeader(1, "A.B"),
      () => PrxTraceRecord(("x y", true.B)))
    refused.foreach(call => assertThrows(classOf[IllegalArgumentException], () => call()))
  }
}
