/*
 * Runs a local Spark job that loads a headerless CSV, names and types its fifteen columns, drops
 * income, keeps rows whose age is at least 50 and overwrites the result to a local path. Two
 * listeners are registered before that write so they observe its jobs, stages and tasks. After the
 * write returns, the stage, task, stage-to-job and application data collected by
 * TestCustomWorkflowListener are printed field by field. CustomListener prints job, application
 * and task-result events as they arrive and keeps running input and output row totals over
 * finished tasks.
 */
package fire.samplecode

import fire.metrics.TestCustomWorkflowListener
import org.apache.spark.scheduler._
import org.apache.spark.sql.types._
import org.apache.spark.sql.{SaveMode, SparkSession}

object SparkListenerMetrics {

  def main(args: Array[String]): Unit = {
    val spark =
      SparkSession
        .builder()
        .appName(s"${this.getClass.getSimpleName}")
        .master("local[2]")
        .getOrCreate()
    import spark.implicits._
    // The instance is kept so its collected collections can be read once the write returns; it
    // must be added before the write, or the write's events are never delivered to it.
    val customListener = new TestCustomWorkflowListener
    spark.sparkContext.addSparkListener(customListener)
    // No reference to this listener is kept, so its counters can only be seen through its own
    // println output.
    spark.sparkContext.addSparkListener(new CustomListener)
    // With no header or delimiter option, the CSV source splits on commas and names the columns
    // _c0 to _c14, all read as strings.
    val input =
      spark
        .read
        .format("org.apache.spark.sql.execution.datasources.csv.CSVFileFormat")
        .load("data/adult/adult.csv")
    // Positional columns are renamed and the numeric ones cast to double; a row whose age is null
    // fails the age >= 50 comparison and is dropped by the where.
    val cleanedInput = input.select($"_c0".cast(DoubleType).as("age"),
      $"_c1".as("workclass"),
      $"_c2".cast(DoubleType).as("fnlwgt"),
      $"_c3".as("education"),
      $"_c4".cast(DoubleType).as("education_num"),
      $"_c5".as("marital_status"),
      $"_c6".as("occupation"),
      $"_c7".as("relationship"),
      $"_c8".as("race"),
      $"_c9".as("sex"),
      $"_c10".cast(DoubleType).as("capital_gain"),
      $"_c11".cast(DoubleType).as("capital_loss"),
      $"_c12".cast(DoubleType).as("hours_per_week"),
      $"_c13".as("native_country"),
      $"_c14".as("income")
    )
      .drop("income")
      .where($"age" >= 50)

    // The write is the only action here, so it alone triggers the jobs the listeners record;
    // Overwrite replaces whatever already exists at the target path.
    cleanedInput
      .write
      .mode(SaveMode.Overwrite)
      .save("data/oputput/test")
    // These are read only after save has returned, so they reflect the events the listener had
    // received by then.
    val stageMetricsData = customListener.stageMetricsData
    val taskMetricsData = customListener.taskMetricsData
    val stageIdtoJobId = customListener.StageIdtoJobId
    val applicationVals = customListener.applicationVals
    // Prints each entry of the stage-to-job collection as its two tuple parts joined by an arrow.
    stageIdtoJobId.foreach(c => println(c._1 + " ----> " + c._2))
    println( "appId " +   applicationVals.appId  )
    println( "appName " +   applicationVals.appName  )
    println( "appAttemptId " +   applicationVals.appAttemptId  )
    println( "startTime " +   applicationVals.startTime  )
    println( "time " +   applicationVals.time  )
    // Prints one block per recorded stage, with a blank line after each block to separate stages.
    stageMetricsData
      .foreach(stageMetricsData => {
        println( "jobId " +   stageMetricsData.jobId  )
        println( "stageId " +   stageMetricsData.stageId  )
        println( "name " +   stageMetricsData.name  )
        println( "stageAttemptId " +   stageMetricsData.stageAttemptId  )
        println( "submissionTime " +   stageMetricsData.submissionTime  )
        println( "completionTime " +   stageMetricsData.completionTime  )
        println( "stageDuration " +   stageMetricsData.stageDuration  )
        println( "numTasks " +   stageMetricsData.numTasks  )
        println( "executorRunTime " +   stageMetricsData.executorRunTime  )
        println( "executorCpuTime " +   stageMetricsData.executorCpuTime  )
        println( "executorDeserializeTime " +   stageMetricsData.executorDeserializeTime  )
        println( "executorDeserializeCpuTime " +   stageMetricsData.executorDeserializeCpuTime  )
        println( "resultSerializationTime " +   stageMetricsData.resultSerializationTime  )
        println( "jvmGCTime " +   stageMetricsData.jvmGCTime  )
        println( "resultSize " +   stageMetricsData.resultSize  )
        println( "numUpdatedBlockStatuses " +   stageMetricsData.numUpdatedBlockStatuses  )
        println( "diskBytesSpilled " +   stageMetricsData.diskBytesSpilled  )
        println( "memoryBytesSpilled" +   stageMetricsData.memoryBytesSpilled  )
        println( "peakExecutionMemory " +   stageMetricsData.peakExecutionMemory  )
        println( "recordsRead " +   stageMetricsData.recordsRead  )
        println( "bytesRead " +   stageMetricsData.bytesRead  )
        println( "recordsWritten " +   stageMetricsData.recordsWritten  )
        println( "bytesWritten " +   stageMetricsData.bytesWritten  )
        println( "shuffleFetchWaitTime " +   stageMetricsData.shuffleFetchWaitTime  )
        println( "shuffleTotalBytesRead " +   stageMetricsData.shuffleTotalBytesRead  )
        println( "shuffleTotalBlocksFetched " +   stageMetricsData.shuffleTotalBlocksFetched  )
        println( "shuffleLocalBlocksFetched " +   stageMetricsData.shuffleLocalBlocksFetched  )
        println( "shuffleRemoteBlocksFetched " +   stageMetricsData.shuffleRemoteBlocksFetched  )
        println( "shuffleWriteTime " +   stageMetricsData.shuffleWriteTime  )
        println( "shuffleBytesWritten " +   stageMetricsData.shuffleBytesWritten  )
        println( "shuffleRecordsWritten " +   stageMetricsData.shuffleRecordsWritten  )
        println()
      })
    // Prints one block per recorded task in the same layout, so tasks of one stage can be matched
    // to their stage through jobId, stageId and stageAttemptId.
    taskMetricsData
      .foreach(taskMetricsData => {
        println("jobId " + taskMetricsData.jobId)
        println("stageId " + taskMetricsData.stageId)
        println("stageAttemptId " + taskMetricsData.stageAttemptId)
        println("taskType " + taskMetricsData.taskType)
        println("taskId " + taskMetricsData.taskId)
        println("executorId " + taskMetricsData.executorId)
        println("attemptNumber " + taskMetricsData.attemptNumber)
        println("host " + taskMetricsData.host)
        println("speculative " + taskMetricsData.speculative)
        println("status " + taskMetricsData.status)
        println("submissionTime " + taskMetricsData.submissionTime)
        println("finishTime " + taskMetricsData.finishTime)
        println("duration " + taskMetricsData.duration)
        println("executorCpuTime " + taskMetricsData.executorCpuTime)
        println("executorRunTime " + taskMetricsData.executorRunTime)
        println("diskBytesSpilled " + taskMetricsData.diskBytesSpilled)
        println("executorDeserializeCpuTime " + taskMetricsData.executorDeserializeCpuTime)
        println("executorDeserializeTime " + taskMetricsData.executorDeserializeTime)
        println("jvmGCTime " + taskMetricsData.jvmGCTime)
        println("memoryBytesSpilled " + taskMetricsData.memoryBytesSpilled)
        println("peakExecutionMemory " + taskMetricsData.peakExecutionMemory)
        println("resultSerializationTime " + taskMetricsData.resultSerializationTime)
        println("resultSize " + taskMetricsData.resultSize)
        println("shuffleWriteMetricsRecordsWritten " + taskMetricsData.shuffleWriteMetricsRecordsWritten)
        println("shuffleWriteMetricsBytesWritten " + taskMetricsData.shuffleWriteMetricsBytesWritten)
        println("shuffleWriteMetricsWriteTime " + taskMetricsData.shuffleWriteMetricsWriteTime)
        println("shuffleReadMetricsRecordsRead " + taskMetricsData.shuffleReadMetricsRecordsRead)
        println("shuffleReadMetricsTotalBytesRead " + taskMetricsData.shuffleReadMetricsTotalBytesRead)
        println("shuffleReadMetricsFetchWaitTime " + taskMetricsData.shuffleReadMetricsFetchWaitTime)
        println("recordsRead " + taskMetricsData.recordsRead)
        println("bytesRead " + taskMetricsData.bytesRead)
        println("recordsWritten " + taskMetricsData.recordsWritten)
        println("bytesWritten " + taskMetricsData.bytesWritten)
        println("outputRecord " + taskMetricsData.outputRecord)
        println()
      })
  }


}

/**
 * Logs listener events and totals rows read and written by tasks; Spark calls these callbacks from
 * its listener bus, not from the thread running main.
 */
class CustomListener extends SparkListener {
  /**
   * Running sum of inputMetrics.recordsRead over every task end this listener has seen.
   */
  var inputCount: Long = 0L
  /**
   * Running sum, over every finished task, of that task's "number of output rows" value as
   * selected in onTaskEnd.
   */
  var outputCount: Long = 0L
  /**
   * Prints the duration and status of the TaskInfo carried by the event, as they stand at the
   * moment Spark posts it.
   */
  override def onTaskGettingResult(taskGettingResult: SparkListenerTaskGettingResult): Unit = {
    println("taskGettingResult duration: "+ taskGettingResult.taskInfo.duration)
    println("taskGettingResult status: "+ taskGettingResult.taskInfo.status)
  }

  override def onJobStart(jobStart: SparkListenerJobStart): Unit = println("onJobStart: " + jobStart.time)

  override def onJobEnd(jobEnd: SparkListenerJobEnd): Unit = println("onJobEnd: " + jobEnd.time)


  override def onApplicationStart(applicationStart: SparkListenerApplicationStart): Unit = println("applicationStart " + applicationStart.time)

  override def onApplicationEnd(applicationEnd: SparkListenerApplicationEnd): Unit = println("applicationEnd " + applicationEnd.time)

  /**
   * Updates both counters from the finished task's metrics and accumulables, then prints the
   * output total so far.
   */
  override def onTaskEnd(taskEnd: SparkListenerTaskEnd): Unit = {

    val metrics = taskEnd.taskMetrics
    metrics.shuffleWriteMetrics.recordsWritten
    println("Input records:   "+metrics.inputMetrics.recordsRead)
    // Adds this task's read count; for example, tasks reading 100 and 250 records bring inputCount
    // to 350.
    inputCount = inputCount + metrics.inputMetrics.recordsRead
    println("shuffleWriteMetrics recordsWritten : "+metrics.shuffleWriteMetrics.recordsWritten)
    // The accumulables attached to the finished task, from which the output-row count is picked
    // below.
    val accumulableInfoList = taskEnd.taskInfo.accumulables

    // adds the "number of output rows" value of the accumulator with the lowest id, or 0 if none
    outputCount = outputCount +
      accumulableInfoList
        .filter(accInfo => accInfo.name.get == "number of output rows")
        .map(c => (c.id, c.value.get.asInstanceOf[Long]))
        .sortBy(in => in._1)
        .map(x => x._2)
        .lift(0)
        .getOrElse(0L)
    // Prints the cumulative total, not this task's own count: for example, if one task reports a
    // "number of output rows" accumulable with id 7 and value 25 and another with id 12 and value
    // 40, sorting by id picks 25, and the printed total then grows by 25.
    println("OutputRecords:   "+ outputCount)


  }

}
