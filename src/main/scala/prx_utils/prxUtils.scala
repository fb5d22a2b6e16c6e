package object prx_utils {

  import java.io.PrintWriter
  import scala.collection.mutable.{ListBuffer, HashMap}
  import chisel3._
  import chisel3.experimental._

  private val c_ident_re = "^[A-Za-z_][A-Za-z0-9_]*$".r // regular expression for valid C identifier
  private def valid_c_ident(name: String) = name match {
    case c_ident_re(_*) => true
    case _ => false
  }

  trait PrxTraceObject {
    def makewires(prefix: String) // method that creates the required wire(s) for this entry
  }

  trait PrxTraceContainer extends PrxTraceObject {
    def writesigs(f: PrintWriter, prefix: String, indent: String) // method that writes the signal name(s) for a trace entry
  }

  case class PrxTraceSignal(sig: Data) extends PrxTraceObject {
    def makewires(prefix: String): Unit = {
      val w = WireInit(sig)
      noPrefix { w.suggestName(prefix) }
      dontTouch(w)
    }
  }

  implicit def PrxTraceSignalFromData(sig: Data) = PrxTraceSignal(sig)

  case class PrxTraceRecord(members: (String, PrxTraceObject)*) extends PrxTraceContainer {
    require(members.forall({ case (n, _) => valid_c_ident(n) }), "PrxTraceRecord member names must be valid C identifiers")

    def makewires(prefix: String): Unit = {
      members.map({
        case (n, o) =>
          o.makewires(s"${prefix}_${n}")
      })
    }

    def writesigs(f: PrintWriter, prefix: String, indent: String) {
      members.map({
        case (n, s: PrxTraceSignal) =>
          f.println(s"${indent}${n}: \"${prefix}_${n}\"")
        case (n, c: PrxTraceContainer) =>
          f.println(s"${indent}${n}:")
          val addindent = c match {
            case PrxTraceRecord(_*) => "  " // don't nest simple records
            case _: PrxTraceArray => ""
          }
          c.writesigs(f, s"${prefix}_${n}", indent + addindent)
      })
    }
  }

  case class PrxTraceArray(elements: List[PrxTraceObject]) extends PrxTraceContainer {
    def makewires(prefix: String): Unit = {
      elements.zipWithIndex.foreach({
        case (o, i) =>
          o.makewires(s"${prefix}_${i}")
      })
    }

    def writesigs(f: PrintWriter, prefix: String, indent: String) {
      elements.zipWithIndex.foreach({
        case (o, i) =>
          f.print(s"${indent}- ")
          val base = s"${prefix}_${i}"
          o match {
            case s: PrxTraceSignal =>
              f.println(base)
            case c: PrxTraceContainer =>
              f.print("\n")
              c.writesigs(f, base, indent + "  ")
          }
      })
    }
  }

  object PrxProbe {
    val probetable = HashMap[String, PrxTraceRecord]()

    def write_yaml(f: PrintWriter) = {
      f.println("probes:")
      probetable.map({ case (name, rec) => {
        f.println(s"  ${name}:")
        val prefix = s"_probe_${name}"
        f.println(s"    trigger: \"${prefix}_trigger\"")
        f.println("    values:")
        rec.writesigs(f, prefix, "      ")
      }})
    }

    def apply[T <: Data](name: String, trigger: T, elts: (String, PrxTraceObject)*) {
      require(valid_c_ident(name), "PrxProbe names must be valid C identifiers")
      val rec = PrxTraceRecord(elts: _*)
      if (!probetable.contains(name))
        probetable(name) = rec
      val prefix = s"_probe_${name}"
      val trigwire = WireInit(trigger)
      noPrefix { trigwire.suggestName(s"${prefix}_trigger") }
      dontTouch(trigwire)
      rec.makewires(prefix)
    }
  }

  object PrxHarden {
    def apply[T <: Data](name: String, hardval: T): T = {
      require(valid_c_ident(name), "PrxHarden names must be valid C identifiers")
      val ghostwire = WireInit(hardval)
      noPrefix { ghostwire.suggestName(name) }
      return dontTouch(ghostwire)
    }
  }

  object PrxEvent {
    val event_id_map = new HashMap[String, Int]()
    val event_signal_map = new HashMap[String, ListBuffer[String]]()

    def write_yaml(f: PrintWriter) = {
      f.println("events:")
      event_signal_map.map({ x =>
        val triglist = x._2.mkString(", ")
        f.println(s"  ${x._1}: [${triglist}]")
      })
    }

    def apply[T <: Data](trigger: T, name: String) = {
      require(valid_c_ident(name), "PrxEvent names must be valid C identifiers")
      var uid = 0
      if (event_id_map.contains(name)) {
        uid = event_id_map(name)
      }
      event_id_map(name) = uid + 1
      val event_trigger = WireInit(trigger)
      val trigger_name = s"_event_${name}_${uid}"
      noPrefix { event_trigger.suggestName(trigger_name) }
      dontTouch(event_trigger)
      if (!event_signal_map.contains(name)) {
        event_signal_map(name) = new ListBuffer[String]
      }
      event_signal_map(name) += trigger_name
    }

    def Fsm(state: UInt, fsm_name: String, state_map: List[(String, UInt)]) = {
      state_map.map({ (x: (String, UInt)) =>
        apply(state === x._2, s"${fsm_name}_fsm_${x._1}")
      })
    }
  }

  object PrxTrace {
    type TraceTable = HashMap[String, List[(Data, PrxTraceRecord)]]
    val tracetable = new TraceTable()

    def write_yaml(f: PrintWriter) = {
      f.println("traces:")
      tracetable.map({ case (name, traces) =>
        f.println(s"  ${name}:")
        f.println("    instances:")
        traces.zipWithIndex.foreach({ case ((trigger, rec), idx) => {
          val prefix = s"_trace_${name}_${idx}"
          f.println(s"    - trigger: \"${prefix}_trigger\"")
          f.println("      values:")
          rec.writesigs(f, prefix, "        ")
        }})
      })
    }

    def apply[T <: Data](name: String, traces: Seq[(T, PrxTraceRecord)]) {
      require(valid_c_ident(name), "PrxTrace names must be valid C identifiers")
      if (!tracetable.contains(name))
        tracetable(name) = traces.toList
      traces.zipWithIndex.foreach({
        case((trigger, rec), idx) =>
          val trigwire = WireInit(trigger)
          val prefix = s"_trace_${name}_${idx}"
          val trigname = s"${prefix}_trigger"
          noPrefix { trigwire.suggestName(trigname) }
          dontTouch(trigwire)
          rec.makewires(prefix)
      })
    }

    def apply[T <: Data](name: String, trig: T, items: (String, PrxTraceObject)*) {
      apply(name, List((trig, PrxTraceRecord(items: _*))))
    }
  }

  object PrxConfigHeader {
    val defs = new ListBuffer[(String, Int)]()

    def write(f: PrintWriter, prefix: String) = {
      f.printf("/* This file automatically generated; do not edit/commit. */\n")
      f.printf("%sifndef PRX_CONFIG_H\n", prefix)
      f.printf("%sdefine PRX_CONFIG_H\n\n", prefix)
      defs.map({ case (name, value) =>
        f.printf(s"%sdefine ${name} ${value}\n", prefix)
      })
      f.printf("\n%sendif\n", prefix)
    }

    def apply(config: Int, define: String) = {
      require(valid_c_ident(define), "PrxConfigHeader header names must be valid C identifiers")
      defs += ((define, config))
    }
  }
}
