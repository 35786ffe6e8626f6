/*
 * Queues network jobs without duplicates. When an added job equals one already queued, its
 * callbacks are merged into the queued job and nothing new is appended. Job equality uses the
 * request id, or the url when the id is -1. Callback equality uses only the callback id, so one
 * job can serve several distinct listeners.
 */
package de.fentaro.gww.library.networking;

import de.fentaro.gww.client_lib.util.Callback;

import java.util.LinkedList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class JobQueue extends LinkedList<JobQueue.NetworkJob>
{
    /**
     * Builds a non-POST job. It returns false when the job was merged into an existing entry.
     */
    public boolean add(int rId, String url, ResultCallback callback, BasicNameValuePair... pairs)
    {
        NetworkJob newJob = new NetworkJob(rId, url, false, callback, pairs);
        return this.add(newJob);
    }

    @Override
    public boolean add(NetworkJob toAdd)
    {
        // indexOf calls toAdd.equals on each entry, so the incoming job's id picks the rule. For
        // example, a new job with id -1 and url A matches a queued job with id 5 and url A. A new
        // job with id 5 matches a queued id 5 whatever the url.
        int index = this.indexOf(toAdd);
        NetworkJob oldJob = index >= 0 ? this.get(index) : null;
        if (oldJob != null)
        {
            // Merge the callbacks into the already queued job
            for(ResultCallback c : toAdd.callbacks)
            {
                // contains compares by callback id. For example, with queued ids {1} and incoming
                // {1, 2}, only the callback with id 2 is appended.
                if (!oldJob.callbacks.contains(c))
                {
                    oldJob.addCallback(c);
                }
            }
            // The queue size stays unchanged when jobs merge.
            return false;
        } else
        {
            return super.add(toAdd);
        }
    }

    public static abstract class ResultCallback<T> implements Callback<T>
    {
        public final int id;

        protected ResultCallback(int id)
        {
            this.id = id;
        }

        @Override
        public boolean equals(Object o)
        {
            boolean result;
            if (o != null && o instanceof ResultCallback)
            {
                ResultCallback<?> other = (ResultCallback<?>) o;
                // Callbacks of different classes are equal if their ids match.
                result = id == other.id;
            } else
            {
                result = false;
            }
            return result;
        }
    }

    public static class NetworkJob extends Job
    {
        public final String url;
        public final boolean isPost;
        public final LinkedList<ResultCallback> callbacks = new LinkedList<ResultCallback>();
        public final NameValuePair[] pairs;

        public NetworkJob(int requestId, String url, boolean isPost, ResultCallback callback, BasicNameValuePair... pairs)
        {
            super(requestId);
            this.url = url;
            this.pairs = pairs;
            this.isPost = isPost;

            // Every job starts with exactly one callback, the one given here; more come only
            // through merging.
            callbacks.add(callback);
        }

        public void addCallback(ResultCallback callback)
        {
            this.callbacks.add(callback);
        }

        @Override
        public boolean equals(Object o)
        {
            boolean result;
            if (o != null && o instanceof NetworkJob)
            {
                NetworkJob other = (NetworkJob) o;
                // Without a request id, jobs are identified by their url
                if (this.requestId != -1)
                {
                    result = this.requestId == other.requestId;
                } else
                {
                    result = this.url.equals(other.url);
                }
            } else
            {
                result = false;
            }
            return result;
        }
    }

    public static abstract class Job implements Comparable<Job>
    {
        public final int requestId;

        protected Job(int requestId)
        {
            this.requestId = requestId;
        }

        @Override
        public int compareTo(Job another)
        {
            // This orders jobs by ascending requestId using comparisons, not subtraction, so
            // extreme ids cannot overflow. Jobs with id -1 compare as equal even when their urls
            // differ.
            int result;
            if (this.requestId < another.requestId)
            {
                result = -1;
            } else if (this.requestId == another.requestId)
            {
                result = 0;
            } else
            {
                result = 1;
            }
            return result;
        }
    }

    public static class JobResult
    {
        /**
         * id identifies the request the result string belongs to.
         */
        public final int id;
        public final String result;

        public JobResult(int id, String result)
        {
            this.id = id;
            this.result = result;
        }
    }
}
