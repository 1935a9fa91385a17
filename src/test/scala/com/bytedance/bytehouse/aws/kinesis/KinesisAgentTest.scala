/*
 * Runs kinesalite as a Node process, once for the whole class, and points the AWS SDK at it
 * through system properties before the agent is built. The tests then produce records, read them
 * from the start or after a sequence number, and check how failures surface. The PER_CLASS
 * lifecycle lets the @BeforeAll and @AfterAll methods be instance methods that fill and clear the
 * shared `kinesalite` and `agent` fields.
 */
package com.bytedance.bytehouse.aws.kinesis

import java.net.{InetAddress, ServerSocket, Socket}
import java.nio.charset.StandardCharsets.UTF_8

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.kinesis.model.{Record, ResourceInUseException, ResourceNotFoundException}

import scala.util.Try

/** Runs the agent against kinesalite (stubs/kinesis), started here on a free loopback port. */
@TestInstance(Lifecycle.PER_CLASS)
class KinesisAgentTest {

  // The SDK cannot read kinesalite's CBOR answer to GetRecords (an object where it expects a
  // string), so the client speaks JSON.
  private val props = Map("aws.accessKeyId" -> "test", "aws.secretAccessKey" -> "test", "aws.cborEnabled" -> "false")
  private var kinesalite: Process = _
  private var agent: KinesisAgent = _

  @BeforeAll
  def start(): Unit = {
    // Binding port 0 yields a free port; the socket is closed at once so that kinesalite can bind
    // the port.
    val port = { val s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress); try s.getLocalPort finally s.close() }
    kinesalite = new ProcessBuilder("node", "../stubs/kinesis/node_modules/kinesalite/cli.js", "--port", port.toString,
      "--createStreamMs", "0", "--deleteStreamMs", "0").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
    // A deadline 20 seconds ahead, in nanoseconds.
    val deadline = System.nanoTime + 20e9
    // Polls by opening a TCP connection every 100 ms. The test fails once the process has exited
    // or the deadline has passed.
    while (Try(new Socket("127.0.0.1", port).close()).isFailure) {
      assertTrue(kinesalite.isAlive && System.nanoTime < deadline, "kinesalite did not start: npm ci in stubs/kinesis?")
      Thread.sleep(100)
    }
    (props + ("aws.endpointUrlKinesis" -> s"http://127.0.0.1:$port")).foreach { case (k, v) => System.setProperty(k, v) }
    agent = new KinesisAgent(Region.US_EAST_1)
  }

  @AfterAll
  def stop(): Unit = {
    // Wrapped in Try, so a failure to close the agent still lets the properties be cleared and the
    // process be stopped.
    Try(agent.close())
    (props.keySet + "aws.endpointUrlKinesis").foreach(System.clearProperty)
    if (kinesalite != null) kinesalite.destroy()
  }

  private def texts(records: Try[Seq[Record]]) =
    records.get.map(_.data.asUtf8String)

  /** kinesalite makes a stream active a moment after it is created. */
  private def create(name: String, shards: Int = 1): Unit = {
    agent.createStream(name, shards)
    val deadline = System.nanoTime + 5e9
    // Retries reading until it succeeds or 5 seconds pass, since reading a stream fails until the
    // stream is active.
    while (agent.retrieve(name, "0", 1).isFailure && System.nanoTime < deadline) Thread.sleep(50)
  }

  @Test
  def producesAndRetrievesFromTheStartOrAfterASequenceNumber(): Unit = {
    create("orders")
    agent.produce("orders", "k", Seq("a", "b", "c").map(_.getBytes(UTF_8)))
    val all = agent.retrieve("orders", KinesisAgent.ShardIteratorDefaultStartNum, 10)
    assertEquals(Seq("a", "b", "c"), texts(all))
    // Starting at "0" with a limit of 2 returns only the first two records.
    assertEquals(Seq("a", "b"), texts(agent.retrieve("orders", "0", 2)))
    // Reading after the sequence number of "b" returns only "c", so that position is exclusive.
    assertEquals(Seq("c"), texts(agent.retrieve("orders", all.get(1).sequenceNumber, 10)))
    agent.deleteStream("orders")
  }

  @Test
  def wrapsErrors(): Unit = {
    create("twice", 2)
    // The second create uses the default shard count; the failure is wrapped in a RuntimeException
    // whose cause is the SDK's exception.
    val again = assertThrows(classOf[RuntimeException], () => agent.createStream("twice"))
    assertEquals("Failed to create stream 'twice'", again.getMessage)
    assertTrue(again.getCause.isInstanceOf[ResourceInUseException])
    agent.deleteStream("twice")

    // `retrieve` returns a Try that holds the SDK exception itself, while `produce` and
    // `deleteStream` throw a wrapped RuntimeException.
    assertTrue(agent.retrieve("missing", "0", 1).failed.get.isInstanceOf[ResourceNotFoundException])
    assertThrows(classOf[RuntimeException], () => agent.produce("missing", "k", Seq(Array[Byte](1))))
    assertThrows(classOf[RuntimeException], () => agent.deleteStream("missing"))
  }
}
