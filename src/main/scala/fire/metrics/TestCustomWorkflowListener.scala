/*
 * The listener turns scheduler events into in-memory rows. onJobStart records which job owns each
 * stage, and the stage and task handlers look that job up when a stage or task completes, so a
 * stage or task whose job start was not seen gets job id -1. The buffers and the map change only
 * while the listener's lock is held. The application values sit in one volatile field that each
 * application event replaces with a copy.
 */
package fire.metrics

import org.apache.spark.executor.TaskMetrics
import org.apache.spark.scheduler._
import org.apache.spark.sql.SparkSession

import scala.collection.mutable

/**
 * time holds the application's end time and stays 0 until onApplicationEnd arrives; appId and
 * appAttemptId are None when no live session existed as the listener was built.
 */
case class ApplicationVals(appId: Option[String], appName: String, appAttemptId: Option[String], startTime: Long, time: Long)

/**
 * stageDuration is completionTime minus submissionTime, and a missing time counts as 0: submitted
 * at 1000 and completed at 1450 gives 450.
 */
case class StageMetricsData(jobId: Int, stageId: Int, name: String, stageAttemptId: Int, submissionTime: Long,
  completionTime: Long, stageDuration: Long, numTasks: Int, executorRunTime: Long, executorCpuTime: Long,
  executorDeserializeTime: Long, executorDeserializeCpuTime: Long, resultSerializationTime: Long, jvmGCTime: Long,
  resultSize: Long, numUpdatedBlockStatuses: Int, diskBytesSpilled: Long, memoryBytesSpilled: Long,
  peakExecutionMemory: Long, recordsRead: Long, bytesRead: Long, recordsWritten: Long, bytesWritten: Long,
  shuffleFetchWaitTime: Long, shuffleTotalBytesRead: Long, shuffleTotalBlocksFetched: Long,
  shuffleLocalBlocksFetched: Long, shuffleRemoteBlocksFetched: Long, shuffleWriteTime: Long,
  shuffleBytesWritten: Long, shuffleRecordsWritten: Long)

/**
 * submissionTime holds the task's launch time; outputRecord is 0 when the task reported no
 * output-row accumulator.
 */
case class TaskMetricsData(jobId: Int, stageId: Int, stageAttemptId: Int, taskType: String, taskId: Long,
  executorId: String, attemptNumber: Int, host: String, speculative: Boolean, status: String, submissionTime: Long,
  finishTime: Long, duration: Long, executorCpuTime: Long, executorRunTime: Long, diskBytesSpilled: Long,
  executorDeserializeCpuTime: Long, executorDeserializeTime: Long, jvmGCTime: Long, memoryBytesSpilled: Long,
  peakExecutionMemory: Long, resultSerializationTime: Long, resultSize: Long, shuffleWriteMetricsRecordsWritten: Long,
  shuffleWriteMetricsBytesWritten: Long, shuffleWriteMetricsWriteTime: Long, shuffleReadMetricsRecordsRead: Long,
  shuffleReadMetricsTotalBytesRead: Long, shuffleReadMetricsFetchWaitTime: Long, recordsRead: Long, bytesRead: Long,
  recordsWritten: Long, bytesWritten: Long, outputRecord: Long)

/**
 * Keeps the metrics of every completed stage and task, which job each stage belongs to, and the
 * application's start and end. Only events posted after the listener is added reach it, so one made
 * inside a running application starts from that application's id, name, attempt and start time; the
 * readers return copies, so they may be called while jobs run.
 */
class TestCustomWorkflowListener extends SparkListener {
  private val stages = mutable.ArrayBuffer.empty[StageMetricsData]
  private val tasks = mutable.ArrayBuffer.empty[TaskMetricsData]
  /**
   * A LinkedHashMap keeps stages in the order their jobs started; a stage id listed again
   * overwrites its job but keeps its first position.
   */
  private val stageToJob = mutable.LinkedHashMap.empty[Int, Int]
  /**
   * Seeded from the active session, else the default one, if its context is not stopped; otherwise
   * the values are empty with all times 0.
   */
  @volatile private var application = SparkSession.getActiveSession.orElse(SparkSession.getDefaultSession)
    .map(_.sparkContext).filterNot(_.isStopped)
    .map(sc => ApplicationVals(Some(sc.applicationId), sc.appName, sc.applicationAttemptId, sc.startTime, 0L))
    .getOrElse(ApplicationVals(None, "", None, 0L, 0L))

  /**
   * Each reader copies under the same lock the handlers hold, so a caller never sees a buffer
   * mid-append.
   */
  def stageMetricsData: Seq[StageMetricsData] = synchronized(stages.toList)

  def taskMetricsData: Seq[TaskMetricsData] = synchronized(tasks.toList)

  def StageIdtoJobId: Seq[(Int, Int)] = synchronized(stageToJob.toList)

  def applicationVals: ApplicationVals = application

  /**
   * Called only from the synchronized handlers, so it reads the map under the lock.
   */
  private def jobOf(stageId: Int) = stageToJob.getOrElse(stageId, -1)

  /**
   * copy keeps the end time already stored and replaces only the fields this event carries.
   */
  override def onApplicationStart(start: SparkListenerApplicationStart): Unit =
    application = application.copy(appId = start.appId, appName = start.appName, appAttemptId = start.appAttemptId,
      startTime = start.time)

  override def onApplicationEnd(end: SparkListenerApplicationEnd): Unit = application = application.copy(time = end.time)

  /**
   * Must run before the job's stages complete for their rows to carry a real job id instead of -1.
   */
  override def onJobStart(jobStart: SparkListenerJobStart): Unit =
    synchronized(jobStart.stageIds.foreach(stageToJob(_) = jobStart.jobId))

  override def onStageCompleted(stageCompleted: SparkListenerStageCompleted): Unit = synchronized {
    val s = stageCompleted.stageInfo
    val m: TaskMetrics = s.taskMetrics
    // A missing submission or completion time is stored as 0.
    val submitted = s.submissionTime.getOrElse(0L)
    val completed = s.completionTime.getOrElse(0L)
    val read = m.shuffleReadMetrics
    val write = m.shuffleWriteMetrics
    stages += StageMetricsData(jobOf(s.stageId), s.stageId, s.name, s.attemptNumber(), submitted, completed,
      completed - submitted, s.numTasks, m.executorRunTime, m.executorCpuTime, m.executorDeserializeTime,
      m.executorDeserializeCpuTime, m.resultSerializationTime, m.jvmGCTime, m.resultSize, m.updatedBlockStatuses.size,
      m.diskBytesSpilled, m.memoryBytesSpilled, m.peakExecutionMemory, m.inputMetrics.recordsRead,
      m.inputMetrics.bytesRead, m.outputMetrics.recordsWritten, m.outputMetrics.bytesWritten, read.fetchWaitTime,
      read.totalBytesRead, read.totalBlocksFetched, read.localBlocksFetched, read.remoteBlocksFetched,
      write.writeTime, write.bytesWritten, write.recordsWritten)
  }

  /**
   * Runs under the lock because tasks end on the listener bus while the readers may copy the
   * buffer.
   */
  override def onTaskEnd(taskEnd: SparkListenerTaskEnd): Unit = synchronized {
    val t = taskEnd.taskInfo
    val m = taskEnd.taskMetrics
    // A task that ended without metrics adds no row at all.
    if (m != null) {
      // the rows the task's first SQL operator put out
      val outputRows = t.accumulables.filter(_.name.contains("number of output rows")).sortBy(_.id)
        .flatMap(_.update).headOption.map(_.toString.toLong).getOrElse(0L)
      // outputRows takes the matching accumulable with the lowest id that has an update: ids 9
      // (update 40) and 4 (update 25) give 25; no match gives 0.
      tasks += TaskMetricsData(jobOf(taskEnd.stageId), taskEnd.stageId, taskEnd.stageAttemptId, taskEnd.taskType,
        t.taskId, t.executorId, t.attemptNumber, t.host, t.speculative, t.status, t.launchTime, t.finishTime,
        t.duration, m.executorCpuTime, m.executorRunTime, m.diskBytesSpilled, m.executorDeserializeCpuTime,
        m.executorDeserializeTime, m.jvmGCTime, m.memoryBytesSpilled, m.peakExecutionMemory,
        m.resultSerializationTime, m.resultSize, m.shuffleWriteMetrics.recordsWritten,
        m.shuffleWriteMetrics.bytesWritten, m.shuffleWriteMetrics.writeTime, m.shuffleReadMetrics.recordsRead,
        m.shuffleReadMetrics.totalBytesRead, m.shuffleReadMetrics.fetchWaitTime, m.inputMetrics.recordsRead,
        m.inputMetrics.bytesRead, m.outputMetrics.recordsWritten, m.outputMetrics.bytesWritten, outputRows)
    }
  }
}
